/*
 * Rewrites the template id of connected systems on either of two older SharePoint templates to
 * plugin.[SharePoint].[SharePoint] through the merge delegate, and leaves other template ids as
 * they are.
 */
package com.torneno.connectedsystems.templateframework.migration.connectedsystem;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Arrays;
import java.util.HashSet;

public class MergeSharepointConnectedSystemTemplatesMigration implements CstfConnectedSystemMigration {
  public static final String MERGE_SHAREPOINT_CSP_MIGRATION_NAME = "MergeSharepointCspMigration";
  private final MergeConnectedSystemTemplateMigrationDelegate migrationDelegate =
      new MergeConnectedSystemTemplateMigrationDelegate(
          new HashSet<>(Arrays.asList(
              "plugin.[InternalContractor].[SharePointConnectedSystem]",
              "plugin.[SharePointClientCredentials].[SharePointClientCredentials]"
          )),
          "plugin.[SharePoint].[SharePoint]");

  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    return migrationDelegate.migrate(connectedSystemData);
  }

  @Override
  public String getName() {
    return MERGE_SHAREPOINT_CSP_MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    // No feature toggle, so it is always enabled, and repeat runs change nothing because the
    // target id is outside the merge set.
    return true;
  }
}
