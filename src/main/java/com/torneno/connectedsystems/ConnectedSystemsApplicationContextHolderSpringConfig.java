package com.torneno.connectedsystems;

import com.torneno.common.config.ApplicationContextHolder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the holder through which classes that Spring does not build (migrations, IX helpers)
 * look up beans of the connected-systems context.
 */
@Configuration
public class ConnectedSystemsApplicationContextHolderSpringConfig {
  @Bean
  public static ApplicationContextHolder connectedSystemsApplicationContextHolder() {
    return new ApplicationContextHolder();
  }
}
