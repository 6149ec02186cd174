/*
 * Points integrations built on either of two older SharePoint connected-system templates at the
 * matching template in a single merged SharePoint plugin. The constructor builds an immutable
 * old-to-new ID table for each new instance and wraps it in a
 * MergeIntegrationTemplateMigrationDelegate. The migrate method forwards each IntegrationData to
 * that delegate, which rewrites the template ID in place only when the current ID is a key, and
 * otherwise returns the record untouched. The getName and isEnabled methods report a fixed name
 * and a constant true, so the migration carries no state beyond the table.
 */
package com.torneno.connectedsystems.templateframework.migration.integration;

import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.connectedsystems.data.IntegrationData;
import com.google.common.collect.ImmutableMap;

/**
 * This migration will migrate any integrations
 * that use the old SharePoint connected systems
 * so that they point to the new plugin.
 */
public class MergeSharepointIntegrationTemplatesMigration implements CstfIntegrationMigration {

    /**
     * Returned by getName; it is public and static, so the name is available without an instance.
     */
    public static final String MERGE_SHAREPOINT_INTEGRATIONS_MIGRATION_NAME = "MergeSharepointIntegrationMigration";
    /**
     * Set once in the constructor and never replaced, so every migrate call on an instance
     * consults the same table.
     */
    private final MergeIntegrationTemplateMigrationDelegate migrationDelegate;

    public MergeSharepointIntegrationTemplatesMigration() {
        // Twenty keys, ten per old family, collapse onto ten new IDs. In most entries only the
        // plugin and connected-system brackets change: for instance, the key ending
        // [SharePointConnectedSystem].[CreateFolderIntegrationTemplate].WRITE becomes
        // plugin.[SharePoint].[SharePoint].[CreateFolderIntegrationTemplate].WRITE. The build
        // method throws IllegalArgumentException if a key is ever added twice, while sharing a
        // target value between keys is allowed.
        ImmutableMap<String, String> templateIdMap = ImmutableMap.<String, String>builder()
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[AddDocumentIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[AddDocumentIntegrationTemplate].WRITE")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[DownloadFileIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[DownloadFileIntegrationTemplate].WRITE")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[GetDocumentMetadataIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[GetDocumentMetadataIntegrationTemplate].READ")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[UpdateDocumentMetadataIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[UpdateDocumentMetadataIntegrationTemplate].WRITE")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[CreateFolderIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[CreateFolderIntegrationTemplate].WRITE")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[GetFolderMetadataIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[GetFolderMetadataIntegrationTemplate].READ")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[ListFolderContentsIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[ListFolderContentsIntegrationTemplate].READ")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[UpdateFolderMetadataIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[UpdateFolderMetadataIntegrationTemplate].WRITE")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[HttpReadIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[HttpReadIntegrationTemplate].READ")
                .put("plugin.[InternalContractor].[SharePointConnectedSystem].[HttpWriteIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[HttpWriteIntegrationTemplate].WRITE")

                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[AddDocumentIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[AddDocumentIntegrationTemplate].WRITE")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[DownloadFolderIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[DownloadFileIntegrationTemplate].WRITE")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[GetDocumentMetadataIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[GetDocumentMetadataIntegrationTemplate].READ")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[UpdateDocumentMetadataIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[UpdateDocumentMetadataIntegrationTemplate].WRITE")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[CreateFolderIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[CreateFolderIntegrationTemplate].WRITE")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[GetFolderMetadataIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[GetFolderMetadataIntegrationTemplate].READ")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[ListFolderContentsIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[ListFolderContentsIntegrationTemplate].READ")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[UpdateFolderMetadataIntegrationTemplate].WRITE", "plugin.[SharePoint].[SharePoint].[UpdateFolderMetadataIntegrationTemplate].WRITE")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[HttpReadIntegrationTemplate].READ", "plugin.[SharePoint].[SharePoint].[HttpReadIntegrationTemplate].READ")
                .put("plugin.[SharePointClientCredentials].[SharePointClientCredentials].[HttpWriteIntegrationTemplate].WRITE",  "plugin.[SharePoint].[SharePoint].[HttpWriteIntegrationTemplate].WRITE")
                .build();
        // The delegate keeps the map it is given, so the table built above is the one every
        // migrate call uses.
        this.migrationDelegate = new MergeIntegrationTemplateMigrationDelegate(templateIdMap);
    }

    @Override
    public IntegrationData migrate(IntegrationData integrationData) {
        // Returns the same object it was given, whether or not it was changed, so callers see the
        // new ID through their own reference. No new ID is a key, so repeating the call on the
        // same record changes nothing further.
        return migrationDelegate.migrate(integrationData);
    }

    @Override
    public String getName() {
        return MERGE_SHAREPOINT_INTEGRATIONS_MIGRATION_NAME;
    }

    @Override
    public boolean isEnabled() {
        // Always true, so this check never switches the migration off.
        return true;
    }
}
