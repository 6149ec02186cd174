/*
 * Runs the connected-system persisted-data migration through the shared
 * MigratePersistedTemplateMethod, built around ConnectedSystemMigrationScriptProvider. When the
 * suite configuration asks for the connected-system encryption migrations to rerun, it first
 * clears the recorded flags of every re-encryption migration under the connected-system prefix.
 * Only then does it hand over to the template's finish step.
 */
package com.torneno.connectedsystems.http.migration.configobject;

import com.torneno.common.config.ConfigObject;
import com.torneno.connectedsystems.constants.RencryptionMigrationNames;
import com.torneno.connectedsystems.migration.ConnectedSystemMigrationScriptProvider;
import com.torneno.migration.MigratePersistedTemplateMethod;
import com.torneno.migration.MigrationFlagHandler;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import org.apache.log4j.Logger;

public class MigratePersistedConnectedSystems extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(MigratePersistedConnectedSystems.class);

  public void finish() throws Exception {
    MigratePersistedTemplateMethod templateMethod = new MigratePersistedTemplateMethod(new ConnectedSystemMigrationScriptProvider(), LOG);
    // The flags are cleared before templateMethod.finish() runs, so the template sees the cleared
    // state. The template object is built first but is only used afterwards.
    unsetEncryptionMigrations();
    templateMethod.finish();
  }

  private void unsetEncryptionMigrations() throws TalsatraException {
    SuiteConfiguration configuration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    // When rerunCSEncryptionMigrations() is false, no flags are touched. When it is true, each
    // name from RencryptionMigrationNames.getAllMigrations() is unset under the prefix of this
    // provider's migration type.
    if (configuration.rerunCSEncryptionMigrations()) {
      MigrationFlagHandler migrationFlagHandler = new MigrationFlagHandler();
      String prefix = ConnectedSystemMigrationScriptProvider.MIGRATION_TYPE.getMigrationPrefix();
      for (String migrationName : RencryptionMigrationNames.getAllMigrations()) {
        migrationFlagHandler.unsetMigrationOccurred(prefix, migrationName);
      }
    }
  }
}
