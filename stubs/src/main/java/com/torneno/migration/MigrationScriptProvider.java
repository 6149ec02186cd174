// Stand-in for the platform's migration framework: the migrations of one kind of object.
package com.torneno.migration;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class MigrationScriptProvider {
  private final Logger log;
  private final List<Migration> migrations;
  private final MigrationType migrationType;

  protected MigrationScriptProvider(Logger log, List<Migration> migrations, MigrationType migrationType) {
    this.log = log;
    this.migrations = migrations;
    this.migrationType = migrationType;
  }

  public List<Migration> getMigrations() {
    return migrations;
  }

  public MigrationType getMigrationType() {
    return migrationType;
  }

  /** The migrations the flag handler has not recorded as run, in order. */
  public List<Migration> getMigrationsNotRun(MigrationFlagHandler migrationFlagHandler) {
    return migrations.stream()
        .filter(m -> !migrationFlagHandler.hasMigrationOccurred(migrationType.getMigrationPrefix(), m.getName()))
        .collect(Collectors.toList());
  }

  protected Logger getLog() {
    return log;
  }

  public abstract MigrationScript getScriptForIx();

  public abstract MigrationScript getScriptForPersistedObjects(MigrationFlagHandler migrationFlagHandler);
}
