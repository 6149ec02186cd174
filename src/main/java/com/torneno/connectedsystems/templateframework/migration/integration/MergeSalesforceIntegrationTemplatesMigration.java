/*
 * Points integrations that use either of two older Salesforce connected-system templates at the
 * matching template in a single merged Salesforce plugin. A static immutable old-to-new ID table
 * is wrapped in one shared MergeIntegrationTemplateMigrationDelegate. The migrate method forwards
 * each IntegrationData to that delegate, so the record is changed in place only when its template
 * ID is a key, and is returned either way. Unlike the Dynamics and SharePoint merges, the table
 * and delegate here are built once per class rather than once per instance; they hold no state
 * that changes, so all instances can share them.
 */
package com.torneno.connectedsystems.templateframework.migration.integration;

import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.connectedsystems.data.IntegrationData;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * This migration will migrate any integrations
 * that use the old Salesforce connected systems
 * so that they point to the new plugin.
 */
public class MergeSalesforceIntegrationTemplatesMigration implements CstfIntegrationMigration {
    public static final String MERGE_SALESFORCE_INTEGRATIONS_MIGRATION_NAME = "MergeSalesforceIntegrationsMigration";

    /**
     * Fourteen keys cover seven operations. The username-password family keeps its template names,
     * while the internal family drops the IntegrationTemplate suffix. So both the key ending
     * [salesforceConnectedSystem].[CreateRecordIntegrationTemplate].WRITE and the
     * username-password CreateRecordIntegration key become
     * plugin.[Salesforce].[Salesforce].[CreateRecordIntegration].WRITE. No target is itself a key,
     * so a second run leaves migrated data as it is.
     */
    private static final Map<String, String> TEMPLATE_ID_MAP = ImmutableMap.<String, String>builder()
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[CreateRecordIntegration].WRITE", "plugin.[Salesforce].[Salesforce].[CreateRecordIntegration].WRITE")
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[UpdateRecordIntegration].WRITE", "plugin.[Salesforce].[Salesforce].[UpdateRecordIntegration].WRITE")
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[DeleteRecordIntegration].WRITE", "plugin.[Salesforce].[Salesforce].[DeleteRecordIntegration].WRITE")
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[DescribeGlobalIntegration].READ", "plugin.[Salesforce].[Salesforce].[DescribeGlobalIntegration].READ")
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[DescribeObjectIntegration].READ", "plugin.[Salesforce].[Salesforce].[DescribeObjectIntegration].READ")
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[ExecuteSOQLIntegration].READ", "plugin.[Salesforce].[Salesforce].[ExecuteSOQLIntegration].READ")
            .put("plugin.[SalesforceUsernamePassword].[SalesforceUsernamePasswordConnectedSystem].[ExecuteSOSLIntegration].READ", "plugin.[Salesforce].[Salesforce].[ExecuteSOSLIntegration].READ")

            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[CreateRecordIntegrationTemplate].WRITE", 
                "plugin.[Salesforce].[Salesforce].[CreateRecordIntegration].WRITE")
            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[UpdateRecordIntegrationTemplate].WRITE", 
                "plugin.[Salesforce].[Salesforce].[UpdateRecordIntegration].WRITE")
            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[DeleteRecordIntegrationTemplate].WRITE", 
                "plugin.[Salesforce].[Salesforce].[DeleteRecordIntegration].WRITE")
            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[DescribeGlobalIntegrationTemplate].READ",
                "plugin.[Salesforce].[Salesforce].[DescribeGlobalIntegration].READ")
            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[DescribeObjectIntegrationTemplate].READ", 
                "plugin.[Salesforce].[Salesforce].[DescribeObjectIntegration].READ")
            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[ExecuteSOQLIntegrationTemplate].READ",
                "plugin.[Salesforce].[Salesforce].[ExecuteSOQLIntegration].READ")
            .put(
                "plugin.[Internal].[salesforceConnectedSystem].[ExecuteSOSLIntegrationTemplate].READ", 
                "plugin.[Salesforce].[Salesforce].[ExecuteSOSLIntegration].READ")
            .build();

    /**
     * Must stay declared after TEMPLATE_ID_MAP, because static fields are initialized in textual
     * order and an earlier declaration would hand the delegate a null map.
     */
    private static final MergeIntegrationTemplateMigrationDelegate integMigrationDelegate = new MergeIntegrationTemplateMigrationDelegate(TEMPLATE_ID_MAP);

    @Override
    public IntegrationData migrate(final IntegrationData integrationData) {
        return integMigrationDelegate.migrate(integrationData);
    }

    @Override
    public String getName() {
        return MERGE_SALESFORCE_INTEGRATIONS_MIGRATION_NAME;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled; IDs outside the table pass through migrate unchanged.
        return true;
    }
}
