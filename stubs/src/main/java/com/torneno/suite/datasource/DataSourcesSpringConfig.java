// Stand-in for the platform: the bean of its JDBC driver plug-ins (driver keys and data sources)
// that the JDBC connected systems look up.
package com.torneno.suite.datasource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourcesSpringConfig {
  @Bean
  public JdbcDriverPlugins jdbcDriverPlugins() {
    return new JdbcDriverPlugins();
  }
}
