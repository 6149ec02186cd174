/*
 * Fills in a missing connectedSystemTemplateKey entry in a connected system's configuration
 * descriptor, taking the value from a TemplateIdRetriever, and runs only when the multi-auth
 * toggle is on. Data that already has a non-empty key, or has a null descriptor, is returned as
 * is, so repeated runs change nothing.
 */
package com.torneno.connectedsystems.templateframework.migration.connectedsystem;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.migration.TemplateIdRetriever;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemConnectedSystemTemplateKeyMigration implements CstfConnectedSystemMigration {

  private static final String MIGRATION_NAME = "MigratedConnectedSystemTemplateKey";

  private final ConnectedSystemFeatureToggles connectedSystemFeatureToggles;
  private final TemplateIdRetriever legacyTemplateIdNameRetriever;

  public ConnectedSystemConnectedSystemTemplateKeyMigration(
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      TemplateIdRetriever legacyTemplateIdNameRetriever
  ) {
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
    this.legacyTemplateIdNameRetriever = legacyTemplateIdNameRetriever;
  }

  /**
   * For any set of ConnectedSystemData, the configuration descriptor will now have an entry for the
   * connectedSystemTemplateKey. If this key is not present, use the template id name retriever
   * to set the connectedSystemTemplateKey.
   */
  @Override
  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    final Value<Dictionary> configurationDescriptor = connectedSystemData.getConfigurationDescriptor();
    // A null descriptor has no dictionary to add the key to, so the data passes through unchanged.
    if (configurationDescriptor.isNull()) return connectedSystemData;
    Dictionary configurationDescriptorValue = configurationDescriptor.getValue();
    // A non-empty existing key is kept. Only a missing or empty entry is replaced; for example, an
    // empty string becomes the retriever's name.
    if (!IsNullOrEmpty.isNullOrEmpty((Value) configurationDescriptorValue.get("connectedSystemTemplateKey"))) return connectedSystemData;
    String templateName = legacyTemplateIdNameRetriever.apply(connectedSystemData);
    // The updated dictionary is rewrapped as a dictionary value and stored back on the data, and
    // every other descriptor entry is kept.
    configurationDescriptorValue = configurationDescriptorValue.set("connectedSystemTemplateKey", Type.STRING.valueOf(templateName));
    Value<Dictionary> newConfigurationDescriptor = Type.DICTIONARY.valueOf(configurationDescriptorValue);
    connectedSystemData.setConfigurationDescriptor(newConfigurationDescriptor);
    return connectedSystemData;
  }

  @Override
  public String getName() {
    return MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    return connectedSystemFeatureToggles.isMultiAuthEnabled();
  }
}
