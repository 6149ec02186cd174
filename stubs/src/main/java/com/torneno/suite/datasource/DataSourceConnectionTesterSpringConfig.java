// Stand-in for the platform: the bean of the data-source connection tester that the framework's
// execution contexts hand to data-source connected systems.
package com.torneno.suite.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConnectionTesterSpringConfig {
  @Bean
  public DataSourceConnectionTester dataSourceConnectionTester() {
    return new DriverManagerConnectionTester();
  }
}
