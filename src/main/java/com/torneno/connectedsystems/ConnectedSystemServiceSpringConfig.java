/*
 * Declares the Spring beans for the in-memory connected system service and the
 * ConnectedSystemDataMapper; each method builds a new instance, which Spring then manages as the
 * bean.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the internal connected system service and the mapper onto ConnectedSystemData.
 */
@Configuration
public class ConnectedSystemServiceSpringConfig {

  @Bean
  public ConnectedSystemService connectedSystemService() {
    return new ConnectedSystemServiceImpl();
  }

  @Bean
  public ConnectedSystemDataMapper connectedSystemDataMapper() {
    return new ConnectedSystemDataMapper();
  }
}
