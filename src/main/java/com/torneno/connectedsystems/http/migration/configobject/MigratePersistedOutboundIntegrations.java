/*
 * Runs the outbound-integration persisted-data migration through the shared
 * MigratePersistedTemplateMethod, built around OutboundIntegrationScriptProvider. When the suite
 * setting for rerunning encryption migrations is on, it first clears one re-encryption flag.
 */
package com.torneno.connectedsystems.http.migration.configobject;

import com.torneno.common.config.ConfigObject;
import com.torneno.connectedsystems.http.migration.OutboundIntegrationScriptProvider;
import com.torneno.migration.MigratePersistedTemplateMethod;
import com.torneno.migration.MigrationFlagHandler;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import org.apache.log4j.Logger;

public class MigratePersistedOutboundIntegrations extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(MigratePersistedOutboundIntegrations.class);

  @Override
  public void finish() throws Exception {
    MigratePersistedTemplateMethod templateMethod = new MigratePersistedTemplateMethod(new OutboundIntegrationScriptProvider(), LOG);
    // The flag must be cleared before the template's finish step, so the template sees the cleared
    // state.
    unsetEncryptionMigrations();
    templateMethod.finish();
  }

  private void unsetEncryptionMigrations() throws TalsatraException {
    SuiteConfiguration configuration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    if (configuration.rerunCSEncryptionMigrations()) {
      MigrationFlagHandler migrationFlagHandler = new MigrationFlagHandler();
      String prefix = OutboundIntegrationScriptProvider.MIGRATION_TYPE.getMigrationPrefix();
      // Only the single migration named ReencryptHttpSecrets is cleared, under the
      // outbound-integration prefix. It is driven by the same rerunCSEncryptionMigrations setting
      // that the connected-system migration reads.
      migrationFlagHandler.unsetMigrationOccurred(prefix, "ReencryptHttpSecrets");
    }
  }
}
