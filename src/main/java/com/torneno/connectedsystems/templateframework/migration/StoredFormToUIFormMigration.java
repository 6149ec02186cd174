/*
 * Converts a configuration descriptor from the legacy stored form into the UI form, for both
 * connected systems and integrations, and writes the result back onto the data object that was
 * passed in. The two public migrate overloads share the private one. It looks for a type at state,
 * root, #t and returns the descriptor untouched when one is there. A feature toggle decides
 * whether the migration runs.
 */
package com.torneno.connectedsystems.templateframework.migration;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.data.IntegrationData;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.migration.legacystoredformtouiform.TransformFromLegacyStoredFormToUIFormForMigrations;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public class StoredFormToUIFormMigration implements CstfConnectedSystemMigration, CstfIntegrationMigration {

  private static final String MIGRATION_NAME = "MigratedStoredFormIntegrationsToUIForm";
  /**
   * Path of keys selected from the descriptor: state, then root, then #t. A non-empty value there
   * is taken to mean the descriptor is already in UI form.
   */
  private static final Value[] ROOT_TYPE_INDEX = { Type.STRING.valueOf("state"), Type.STRING.valueOf("root"),
      Type.STRING.valueOf("#t") };

  private ConnectedSystemFeatureToggles connectedSystemFeatureToggles;

  public StoredFormToUIFormMigration(ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
  }

  private Value<Dictionary> migrate(Value<Dictionary> configurationDescriptor) {
    Session session = DefaultSession.getDefaultSession();
    // The null default is what comes back when the path is not found, and that null sends the
    // descriptor to the legacy transformer.
    Value rootType = configurationDescriptor.select(ROOT_TYPE_INDEX, Type.NULL.nullValue(), session);
    if (IsNullOrEmpty.isNullOrEmpty(rootType)) {
      TransformFromLegacyStoredFormToUIFormForMigrations legacyTransformer = new TransformFromLegacyStoredFormToUIFormForMigrations();
      return legacyTransformer.convertConfigurationDescriptor(configurationDescriptor);
    }
    return configurationDescriptor;
  }

  @Override
  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    Value<Dictionary> configurationDescriptor = migrate(connectedSystemData.getConfigurationDescriptor());
    connectedSystemData.setConfigurationDescriptor(configurationDescriptor);
    return connectedSystemData;
  }

  @Override
  public IntegrationData migrate(IntegrationData integrationData) {
    Value<Dictionary> configurationDescriptor = migrate(integrationData.getConfigurationDescriptor());
    integrationData.setConfigurationDescriptor(configurationDescriptor);
    return integrationData;
  }

  @Override
  public String getName() {
    return MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    // Enabled exactly when isSkipStoredFormTransformationEnabled returns true.
    return this.connectedSystemFeatureToggles.isSkipStoredFormTransformationEnabled();
  }
}
