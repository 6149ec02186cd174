// Stand-in for the platform: exposes the suite's configurations as beans (the same instances
// ConfigurationFactory hands out).
package com.torneno.suite;

import com.torneno.integration.logging.HttpClientLoggingHandler;
import com.torneno.integration.logging.LogHttpClientLoggingHandler;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.IntegrationLoggingConfigurationData;
import com.torneno.suite.cfg.ProxyConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SuiteSpringConfig {
  @Bean
  public SuiteConfiguration suiteConfiguration() {
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
  }

  @Bean
  public ProxyConfiguration proxyConfiguration() {
    return ConfigurationFactory.getConfiguration(ProxyConfiguration.class);
  }

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
  }

  @Bean
  public IntegrationLoggingConfigurationData integrationLoggingConfigurationData() {
    return ConfigurationFactory.getConfiguration(IntegrationLoggingConfigurationData.class);
  }

  @Bean
  public HttpClientLoggingHandler httpClientLoggingHandler(IntegrationLoggingConfigurationData integrationLoggingConfigurationData) {
    return new LogHttpClientLoggingHandler(integrationLoggingConfigurationData);
  }
}
