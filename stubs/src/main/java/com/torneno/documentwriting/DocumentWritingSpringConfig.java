// Stand-in for the platform's document-writing library: its Spring configuration.
package com.torneno.documentwriting;

import com.torneno.suiteapi.content.ContentService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DocumentWritingSpringConfig {
  @Bean
  public DocumentWriterSupplier documentWriterSupplier(ContentService contentService) {
    return new DocumentWriterSupplier(contentService);
  }
}
