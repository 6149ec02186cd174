// Stand-in for the platform: provides the content store, kept under the settings' content folder.
package com.torneno.suite.host;

import com.torneno.suiteapi.content.ContentService;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ContentStoreConfig {
  @Bean
  public ContentService contentService() {
    return new ContentService(new File(HostSettings.get("content.folder", "target/content")));
  }
}
