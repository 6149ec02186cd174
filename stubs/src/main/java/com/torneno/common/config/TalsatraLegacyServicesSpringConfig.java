// Stand-in for the platform: the content store (folder from the setting content.folder) and the
// legacy service provider over it.
package com.torneno.common.config;

import com.torneno.suite.host.HostSettings;
import com.torneno.suiteapi.content.ContentService;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TalsatraLegacyServicesSpringConfig {
  @Bean
  public ContentService contentService() {
    return new ContentService(new File(HostSettings.get("content.folder", "target/content")));
  }

  @Bean
  public LegacyServiceProvider legacyServiceProvider(ContentService contentService) {
    return new LegacyServiceProvider(contentService);
  }
}
