/*
 * Lets a framework migration, which works on IntegrationData, run as a platform Migration over
 * stored OutboundIntegration objects. migrate builds the data from the stored parameters
 * (converted from a typed to a portable value), uuid and type. It runs the wrapped migration and
 * writes the returned descriptor and template id back onto the same object; the uuid is not
 * written back.
 */
package com.torneno.connectedsystems.migration;

import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.connectedsystems.data.IntegrationData;
import com.torneno.core.API;
import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Runs a CSTF integration migration on a stored integration: its parameters are the configuration
 * descriptor, its type the template id.
 */
class IntegrationMigrationAdapter implements Migration {
  private final CstfIntegrationMigration migration;

  IntegrationMigrationAdapter(CstfIntegrationMigration migration) {
    this.migration = migration;
  }

  @Override
  public void migrate(Content content) {
    if (!(content instanceof OutboundIntegration)) {
      throw new IllegalArgumentException("Object must be an integration");
    }
    // A disabled migration leaves the object untouched, but the type check above still runs.
    if (!migration.isEnabled()) {
      return;
    }
    OutboundIntegration oi = (OutboundIntegration) content;
    IntegrationData data = new IntegrationData(API.typedValueToValue(oi.getConfigParameters()), oi.getUuid(),
        oi.getIntegrationType());
    IntegrationData migrated = migration.migrate(data);
    oi.setConfigParameters((TypedValue) migrated.getConfigurationDescriptor().toTypedValue());
    oi.setIntegrationType(migrated.getIntegrationTemplateId());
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
