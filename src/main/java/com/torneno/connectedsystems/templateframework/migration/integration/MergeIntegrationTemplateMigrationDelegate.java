package com.torneno.connectedsystems.templateframework.migration.integration;

import com.torneno.connectedsystems.data.IntegrationData;

import java.util.Map;

/**
 * A delegate class that can perform integration migrations based on a mapping of template IDs.
 * Integrations whose template ID is a key of the map get the mapped template ID;
 * all others are returned unchanged.
 */
public class MergeIntegrationTemplateMigrationDelegate {

    private final Map<String, String> templateIdMap;

    public MergeIntegrationTemplateMigrationDelegate(Map<String, String> templateIdMap) {
        // The map is kept by reference, not copied; the callers here pass ImmutableMaps.
        this.templateIdMap =  templateIdMap;
    }

    /**
     * Changes the given object in place and returns that same instance. IDs that are not keys pass
     * through unchanged. In these merge maps no value is also a key, so a second run on already
     * migrated data changes nothing.
     */
    public IntegrationData migrate(IntegrationData integrationData) {
        String currentTemplateId = integrationData.getIntegrationTemplateId();

        if (templateIdMap.containsKey(currentTemplateId)) {
            String newTemplateId = templateIdMap.get(currentTemplateId);
            integrationData.setIntegrationTemplateId(newTemplateId);
        }
        return integrationData;
    }
}
