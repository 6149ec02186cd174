// Stand-in for the platform: the platform's own beans that the project's configurations expect
// the surrounding context to hold.
package com.torneno.suite.host;

import com.torneno.core.configuration.FeatureToggles;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformBeansConfig {
  @Bean
  public FeatureToggles featureToggles() {
    return new FeatureToggles();
  }
}
