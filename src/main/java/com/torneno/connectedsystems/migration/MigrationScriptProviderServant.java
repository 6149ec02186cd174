package com.torneno.connectedsystems.migration;

import com.torneno.migration.Migration;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Picks the migrations that run on imported objects: all of them, except the connected-system
 * framework migrations that are not enabled for import.
 */
public class MigrationScriptProviderServant {
  public List<Migration> filterMigrationsForIx(List<Migration> allMigrations, List<Migration> connectedSystemsMigrations) {
    return allMigrations.stream()
        .filter(m -> !connectedSystemsMigrations.contains(m) || m.isEnabledForIx())
        .collect(Collectors.toList());
  }
}
