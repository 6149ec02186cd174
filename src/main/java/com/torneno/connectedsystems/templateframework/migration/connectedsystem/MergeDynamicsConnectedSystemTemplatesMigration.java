/*
 * Moves connected systems from either of two older Dynamics template ids to the consolidated
 * plugin.[Dynamics].[Dynamics] id through MergeConnectedSystemTemplateMigrationDelegate, and
 * leaves every other template id alone.
 */
package com.torneno.connectedsystems.templateframework.migration.connectedsystem;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Arrays;
import java.util.HashSet;

public class MergeDynamicsConnectedSystemTemplatesMigration implements CstfConnectedSystemMigration {
  public static final String MERGE_DYNAMICS_CSP_MIGRATION_NAME = "MergeDynamicsCspMigration";
  /**
   * Each instance builds its own delegate and its own id set.
   */
  private final MergeConnectedSystemTemplateMigrationDelegate migrationDelegate =
      new MergeConnectedSystemTemplateMigrationDelegate(
          new HashSet<>(Arrays.asList(
              "plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem]",
              "plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem]"
          )),
          "plugin.[Dynamics].[Dynamics]");

  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    return migrationDelegate.migrate(connectedSystemData);
  }

  @Override
  public String getName() {
    return MERGE_DYNAMICS_CSP_MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    // Always enabled; running it again changes nothing because the new id is not in the merge set.
    return true;
  }
}
