// Stand-in for the platform: the external-system credential store bean.
package com.torneno.security.external;

import com.torneno.security.external.service.ExternalSystemService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExternalSystemSpringConfig {
  @Bean
  public ExternalSystemService externalSystemService() {
    return new ExternalSystemService();
  }
}
