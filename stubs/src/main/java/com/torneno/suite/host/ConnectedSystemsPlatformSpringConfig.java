// Stand-in for the platform: the platform's beans that the connected-systems configurations (002,
// 003 and the 007 framework) take from the surrounding context.
package com.torneno.suite.host;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemObjectType;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.connectedsystems.contracts.IntegrationConfiguration;
import com.torneno.connectedsystems.converter.ConnectedSystemObjectReferenceConverter;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.BindingSpringConfig;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.torneno.rdbms.datasource.JdbcDataSourceConnectionTester;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConnectedSystemServiceSpringConfig.class, EngFeatureTogglesSpringConfig.class, EncryptionSpringConfig.class,
    BindingSpringConfig.class, TypeSpringConfig.class})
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

  /**
   * 003's object type and reference converter, as ConnectedSystemsSpringConfig defines them, for
   * the object designer's route while that configuration is not yet in the build.
   */
  @Bean
  public ConnectedSystemObjectReferenceConverter connectedSystemObjectReferenceConverter(BinderFacade binderFacade,
      UserService userService) {
    return new ConnectedSystemObjectReferenceConverter(binderFacade, userService);
  }

  @Bean
  public ConnectedSystemObjectType connectedSystemObjectType(ConnectedSystemService connectedSystemService,
      TypeService typeService, ConnectedSystemObjectReferenceConverter referenceConverter) {
    return new ConnectedSystemObjectType(connectedSystemService, typeService, referenceConverter);
  }
}
