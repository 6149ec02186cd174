// Stand-in for the platform: the legacy service provider over the content store.
package com.torneno.common.config;

import com.torneno.suite.host.ContentStoreConfig;
import com.torneno.suiteapi.content.ContentService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ContentStoreConfig.class)
public class TalsatraLegacyServicesSpringConfig {
  @Bean
  public LegacyServiceProvider legacyServiceProvider(ContentService contentService) {
    return new LegacyServiceProvider(contentService);
  }
}
