// Stand-in for the platform: the beans of its data-source services: the connection tester that
// the framework's execution contexts hand to data-source connected systems, and the JDBC driver
// plug-ins (driver keys and data sources) the JDBC connected systems look up.
package com.torneno.suite.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourcesSpringConfig {
  @Bean
  public DataSourceConnectionTester dataSourceConnectionTester() {
    return new DriverManagerConnectionTester();
  }

  @Bean
  public JdbcDriverPlugins jdbcDriverPlugins() {
    return new JdbcDriverPlugins();
  }
}
