/*
 * Supplies migration scripts for connected systems. Its migrations are fetched from the Spring
 * context's ConnectedSystemsMigrations bean during construction, so the context must be ready
 * before this class is instantiated. getScriptForIx filters the migrations by their import flag,
 * and getScriptForPersistedObjects leaves the choice of migrations to the superclass.
 */
package com.torneno.connectedsystems.migration;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.migration.MigrationFlagHandler;
import com.torneno.migration.MigrationScript;
import com.torneno.migration.MigrationScriptProvider;
import com.torneno.migration.MigrationType;

import org.apache.log4j.Logger;

/**
 * {@link MigrationScriptProvider} for connected system objects: the connected-system framework's
 * migrations.
 */
public class ConnectedSystemMigrationScriptProvider extends MigrationScriptProvider {
  private static final Logger LOG = Logger.getLogger(ConnectedSystemMigrationScriptProvider.class);

  public static final MigrationType MIGRATION_TYPE = MigrationType.CONNECTED_SYSTEM;

  private final MigrationScriptProviderServant migrationScriptProviderServant = new MigrationScriptProviderServant();

  public ConnectedSystemMigrationScriptProvider() {
    super(LOG, ApplicationContextHolder.getBean(ConnectedSystemsMigrations.class).getMigrationsForConnectedSystems(),
        MIGRATION_TYPE);
  }

  @Override
  public MigrationScript getScriptForIx() {
    // Both arguments are the same list, so every migration counts as a framework migration and
    // only those enabled for import are kept.
    return new MigrationScript(migrationScriptProviderServant.filterMigrationsForIx(getMigrations(), getMigrations()), LOG);
  }

  @Override
  public MigrationScript getScriptForPersistedObjects(MigrationFlagHandler migrationFlagHandler) {
    return new MigrationScript(getMigrationsNotRun(migrationFlagHandler), LOG);
  }
}
