/*
 * Rewrites the template id of connected systems on either legacy Salesforce template to
 * plugin.[Salesforce].[Salesforce] using the merge delegate, and every other id passes through
 * unchanged.
 */
package com.torneno.connectedsystems.templateframework.migration.connectedsystem;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MergeSalesforceConnectedSystemTemplatesMigration implements CstfConnectedSystemMigration {
  public static final String MERGE_SALESFORCE_CSP_MIGRATION_NAME = "MergeSalesforceCspMigration";

  private static final Set<String> SALESFORCE_TEMPLATE_IDS = new HashSet<>(
      Arrays.asList(
          "plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem]",
          "plugin.[Internal].[salesforceConnectedSystem]"
      ));

  private static final String NEW_SALESFORCE_TEMPLATE_ID = "plugin.[Salesforce].[Salesforce]";


  /**
   * Static, so every instance shares one delegate, which holds only the id set and the target id
   * and keeps nothing from one call to the next.
   */
  private static final MergeConnectedSystemTemplateMigrationDelegate migrationDelegate =
      new MergeConnectedSystemTemplateMigrationDelegate(SALESFORCE_TEMPLATE_IDS, NEW_SALESFORCE_TEMPLATE_ID);

  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    return migrationDelegate.migrate(connectedSystemData);
  }

  @Override
  public String getName() {
    return MERGE_SALESFORCE_CSP_MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    // Always enabled; a system that is already on the new id is not matched again.
    return true;
  }
}
