// Stand-in for the platform: the platform's beans that the connected-systems configurations (002,
// 003 and the 007 framework) take from the surrounding context: integration settings, the JDBC
// connection tester, the object query service, the record replica beans, data sources, the
// migrations' re-encryption, the diff service of document and folder fields.
package com.torneno.suite.host;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.connectedsystems.contracts.ConnectedSystemsDiffService;
import com.torneno.connectedsystems.contracts.IntegrationConfiguration;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.ix.binding.BindingSpringConfig;
import com.torneno.type.TypeSpringConfig;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.torneno.rdbms.datasource.JdbcDataSourceConnectionTester;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.MigrationReencryptionService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.object.TalsatraObjectService;
import com.torneno.rdbms.datasource.DataSourceFactory;
import com.torneno.rdbms.datasource.DataSourceInvalidator;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.record.config.RecordReplicaSpringConfig;

import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({RecordReplicaSpringConfig.class, ConnectedSystemServiceSpringConfig.class,
    EngFeatureTogglesSpringConfig.class, EncryptionSpringConfig.class, BindingSpringConfig.class, TypeSpringConfig.class})
public class ConnectedSystemsPlatformSpringConfig {

  /**
   * The platform's re-encryption of a stored encrypted value when connected systems move to a new
   * key: the value is decrypted and encrypted again with the current key of the settings.
   */
  @Bean
  public MigrationReencryptionService migrationReencryptionService(InternalEncryptionService internalEncryptionService) {
    return (key, value, uuid) -> Type.ENCRYPTED_TEXT.valueOf(
        internalEncryptionService.encryptToString(internalEncryptionService.decryptFromString((String) value.getValue())));
  }

  /**
   * The display data of a document or folder field in an object diff: the content item's name from the content store, and a
   * text in its place for one the user may not see (the store raises its TalsatraException).
   */
  @Bean
  public ConnectedSystemsDiffService connectedSystemsDiffService(ContentService contentService) {
    return new ConnectedSystemsDiffService() {
      @Override
      public Value createContentDisplayData(Long id, Locale locale) throws TalsatraException {
        return Type.STRING.valueOf(contentService.getVersion(id, ContentConstants.VERSION_CURRENT).getName());
      }

      @Override
      public Value getNotVisibleDisplayValue() {
        return Type.STRING.valueOf("Not visible");
      }
    };
  }

  @Bean
  public DataSourceFactory dataSourceFactory(EncryptionService encryptionService) {
    return new DataSourceFactory(encryptionService);
  }

  @Bean
  public DataSourceInvalidator dataSourceInvalidator() {
    return new DataSourceInvalidator();
  }

  @Bean
  public TalsatraObjectService talsatraObjectService(ConnectedSystemService connectedSystemService) {
    return new TalsatraObjectService(connectedSystemService);
  }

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
