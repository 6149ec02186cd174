/*
 * Wraps one framework migration of connected systems as a platform Migration. migrate maps the
 * stored object to its data form and lets the wrapped migration return a new data object. It then
 * writes two results back onto the same stored object: the shared configuration parameters, and
 * the template id stored as the integration type. The name and import flag come from the wrapped
 * migration.
 */
package com.torneno.connectedsystems.migration;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.migration.Migration;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Runs a CSTF connected-system migration on a stored connected system.
 */
class ConnectedSystemMigrationAdapter implements Migration {
  private final CstfConnectedSystemMigration migration;

  ConnectedSystemMigrationAdapter(CstfConnectedSystemMigration migration) {
    this.migration = migration;
  }

  @Override
  public void migrate(Content content) {
    // The type check comes before the enabled check, so a wrong object fails even when the
    // migration is disabled.
    if (!(content instanceof ConnectedSystem)) {
      throw new IllegalArgumentException("Object must be a connected system");
    }
    if (!migration.isEnabled()) {
      return;
    }
    ConnectedSystem connectedSystem = (ConnectedSystem) content;
    ConnectedSystemData migrated = migration.migrate(new ConnectedSystemDataMapper().from(connectedSystem).ontoNew());
    connectedSystem.setSharedConfigParameters((TypedValue) migrated.getSharedConfigParameters().toTypedValue());
    connectedSystem.setIntegrationType(migrated.getConnectedSystemTemplateId());
  }

  @Override
  public String getName() {
    return migration.getName();
  }

  @Override
  public boolean isEnabledForIx() {
    return migration.isEnabledForIx();
  }
}
