// Stand-in for the platform: the type service bean (also the ExtendedTypeService and
// ExtendedDataTypeProvider).
package com.torneno.type;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TypeSpringConfig {
  @Bean
  public ExtendedTypeService typeService() {
    return new ExtendedTypeService();
  }
}
