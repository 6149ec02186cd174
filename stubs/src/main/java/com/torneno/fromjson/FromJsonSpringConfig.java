// Stand-in for the platform's JSON conversion library: its Spring configuration.
package com.torneno.fromjson;

import com.torneno.fromjson.json.logging.AsyncDateTimeParserMetrics;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FromJsonSpringConfig {
  @Bean
  public AsyncDateTimeParserMetrics asyncDateTimeParserMetrics() {
    return new AsyncDateTimeParserMetrics();
  }
}
