// Stand-in for the platform: the platform's beans that the connected-systems configurations (002,
// 003 and the 007 framework) take from the surrounding context.
package com.torneno.suite.host;

import com.torneno.connectedsystems.contracts.IntegrationConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.torneno.rdbms.datasource.JdbcDataSourceConnectionTester;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemsPlatformSpringConfig {

  /** The platform's integration settings: "integration.<name>" in the host's settings. */
  @Bean
  public IntegrationConfiguration integrationConfiguration() {
    return (varName, defaultValue) -> Integer.parseInt(HostSettings.get("integration." + varName, String.valueOf(defaultValue)));
  }

  @Bean
  public DataSourceConnectionTester dataSourceConnectionTester() {
    return new JdbcDataSourceConnectionTester();
  }
}
