/*
 * Wraps each framework migration in the adapter for its object kind and keeps the two resulting
 * lists in input order. Both lists are built once in the constructor and are unmodifiable, so the
 * getters can hand them out directly.
 */
package com.torneno.connectedsystems.migration;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.migration.Migration;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The connected-system framework's migrations (the CSTF migration beans, in their order) as
 * migrations of stored integrations and connected systems.
 */
public class ConnectedSystemsMigrations {
  private final List<Migration> migrationsForIntegrations;
  private final List<Migration> migrationsForConnectedSystems;

  public ConnectedSystemsMigrations(List<CstfIntegrationMigration> integrationMigrations,
      List<CstfConnectedSystemMigration> connectedSystemMigrations) {
    // The adapters are created eagerly, one per input migration, and an empty input list gives an
    // empty list.
    this.migrationsForIntegrations = integrationMigrations.stream()
        .map(IntegrationMigrationAdapter::new).collect(Collectors.toUnmodifiableList());
    this.migrationsForConnectedSystems = connectedSystemMigrations.stream()
        .map(ConnectedSystemMigrationAdapter::new).collect(Collectors.toUnmodifiableList());
  }

  public List<Migration> getMigrationsForIntegrations() {
    return migrationsForIntegrations;
  }

  public List<Migration> getMigrationsForConnectedSystems() {
    return migrationsForConnectedSystems;
  }
}
