/*
 * Rebuilds the stored configuration descriptor of JDBC connected systems whose state has no
 * designObjUuid entry. The descriptor is resolved into a Java ConfigurationDescriptor for the
 * template, converted to UI form and then back to stored form, and only the final stored form is
 * written onto the data. Any exception, including one thrown by the check, is logged with the
 * uuid, and the data is returned without a new descriptor.
 */
package com.torneno.connectedsystems.templateframework.migration.connectedsystem;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcConnectedSystemUuidFieldMigration implements CstfConnectedSystemMigration {
  private final Convert convert;

  private final GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor;

  private final ConnectedSystemFeatureToggles connectedSystemFeatureToggles;
  public static final String MIGRATION_NAME = "MigratedJdbcConnectedSystemUuidField";

  private static final Logger LOG = LoggerFactory.getLogger(JdbcConnectedSystemUuidFieldMigration.class);

  public JdbcConnectedSystemUuidFieldMigration(
      Convert convert, GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    this.convert = convert;
    this.getConnectedSystemConfigurationDescriptor = getConnectedSystemConfigurationDescriptor;
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
  }

  @Override
  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {

    try {
      // The check runs inside the try, so a descriptor without a state dictionary is logged
      // instead of propagating out of migrate.
      if (shouldRunMigration(connectedSystemData)) {
        ConfigurationDescriptor updatedConfigDescriptor = getConnectedSystemConfigurationDescriptor.execute(
            connectedSystemData.getConnectedSystemTemplateId(), connectedSystemData.getConfigurationDescriptor());
        Value<Dictionary> updatedConfigDescriptorUiForm = convert.fromJavaConfigurationForm().toUIForm()
            .convertConfigurationDescriptor(updatedConfigDescriptor);
        Value<Dictionary> updatedConfigDescriptorStoredForm = convert.fromUIForm().toStoredForm()
            .convertConfigurationDescriptor(updatedConfigDescriptorUiForm);
        // Setting the descriptor is the last step, so a failure in any earlier conversion leaves
        // the original descriptor in place.
        connectedSystemData.setConfigurationDescriptor(updatedConfigDescriptorStoredForm);
      }
    } catch (Exception e) {
      LOG.error(String.format("Error migrating JDBC connected system with uuid [%s]", connectedSystemData.getUuid()), e);
    }

    return connectedSystemData;
  }

  /**
   * Public, so the same test can be made outside migrate. For example, template id system.[jdbc]
   * with state keys {host} returns true, while {host, designObjUuid} returns false.
   */
  public boolean shouldRunMigration(ConnectedSystemData connectedSystemData) {
    final String templateId = connectedSystemData.getConnectedSystemTemplateId();
    if (!"system.[jdbc]".equals(templateId)) {
      return false;
    }

    Value<Dictionary> state = ((Dictionary) connectedSystemData.getConfigurationDescriptor().getValue()).getValue("state");

    // return whether the state dictionary does not contain an entry key designObjUuid;
    return !Arrays.asList(((Dictionary) state.getValue()).getKeys()).contains("designObjUuid");
  }

  @Override
  public String getName() {
    return MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    // Gated by its own feature toggle rather than running unconditionally.
    return connectedSystemFeatureToggles.isJdbcConnectedSystemUuidFieldMigrationEnabled();
  }
}
