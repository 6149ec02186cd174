/*
 * Rewrites the template ID of an integration built on either of two older Dynamics
 * connected-system plugins so that it names the matching template in a single merged Dynamics
 * plugin. The constructor builds an immutable old-to-new ID table for each instance and hands it
 * to a MergeIntegrationTemplateMigrationDelegate. The migrate method passes each IntegrationData
 * straight to that delegate, which changes the ID in place only when the current ID is a key of
 * the table. No new ID is itself a key, so running the migration again on already migrated data
 * changes nothing.
 */
package com.torneno.connectedsystems.templateframework.migration.integration;

import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.connectedsystems.data.IntegrationData;
import com.google.common.collect.ImmutableMap;

/**
 * This migration will migrate any integrations
 * that use the old Dynamics connected systems
 * so that they point to the new plugin.
 */
public class MergeDynamicsIntegrationTemplatesMigration implements CstfIntegrationMigration {

    /**
     * Returned by getName; it is public and static, so the name can be read without creating an
     * instance.
     */
    public static final String MERGE_DYNAMICS_INTEGRATIONS_MIGRATION_NAME = "MergeDynamicsIntegrationMigration";

    private final MergeIntegrationTemplateMigrationDelegate migrationDelegate;

    public MergeDynamicsIntegrationTemplatesMigration() {
        // Twelve keys, six per old plugin, map onto six new IDs, so each new ID is the target of
        // two keys; the builder's build throws on a repeated key but allows repeated values. For
        // example, the old key ending in [CreateEntityRecord].WRITE becomes
        // plugin.[Dynamics].[Dynamics].[CreateEntityRecordIntegration].WRITE, because
        // NEW_DYNAMICS_NAME already ends with a dot.
        final ImmutableMap<String, String> templateIdMap = ImmutableMap.<String, String>builder()
                .put("plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem].[CreateEntityRecord].WRITE", NEW_DYNAMICS_NAME + "[CreateEntityRecordIntegration].WRITE")
                .put("plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem].[RetrieveEntityRecord].READ", NEW_DYNAMICS_NAME + "[RetrieveEntityRecordIntegration].READ")
                .put("plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem].[QueryEntityRecords].READ", NEW_DYNAMICS_NAME + "[QueryEntityRecordsIntegration].READ")
                .put("plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem].[UpdateEntityRecord].WRITE", NEW_DYNAMICS_NAME + "[UpdateEntityRecordIntegration].WRITE")
                .put("plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem].[DeleteEntityRecord].WRITE", NEW_DYNAMICS_NAME + "[DeleteEntityRecordIntegration].WRITE")
                .put("plugin.[DynamicsConnectedSystem].[DynamicsConnectedSystem].[DescribeEntity].READ", NEW_DYNAMICS_NAME + "[DescribeEntityIntegration].READ")
                .put("plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem].[CreateEntityRecordIntegration].WRITE", NEW_DYNAMICS_NAME + "[CreateEntityRecordIntegration].WRITE")
                .put("plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem].[RetrieveEntityRecordIntegration].READ", NEW_DYNAMICS_NAME + "[RetrieveEntityRecordIntegration].READ")
                .put("plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem].[QueryEntityRecordsIntegration].READ", NEW_DYNAMICS_NAME + "[QueryEntityRecordsIntegration].READ")
                .put("plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem].[UpdateEntityRecordIntegration].WRITE", NEW_DYNAMICS_NAME + "[UpdateEntityRecordIntegration].WRITE")
                .put("plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem].[DeleteEntityRecordIntegration].WRITE", NEW_DYNAMICS_NAME + "[DeleteEntityRecordIntegration].WRITE")
                .put("plugin.[DynamicsClientCredentials].[DynamicsClientCredentialsConnectedSystem].[DescribeEntityIntegration].READ", NEW_DYNAMICS_NAME + "[DescribeEntityIntegration].READ")
                .build();
        this.migrationDelegate = new MergeIntegrationTemplateMigrationDelegate(templateIdMap);
    }

    /**
     * Prefix of every new ID. As a static compile-time constant it is already set when the
     * constructor runs, even though it is declared after the constructor.
     */
    private static final String NEW_DYNAMICS_NAME = "plugin.[Dynamics].[Dynamics].";

    @Override
    public IntegrationData migrate(IntegrationData integrationData) {
        return migrationDelegate.migrate(integrationData);
    }

    @Override
    public String getName() {
        return MERGE_DYNAMICS_INTEGRATIONS_MIGRATION_NAME;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
