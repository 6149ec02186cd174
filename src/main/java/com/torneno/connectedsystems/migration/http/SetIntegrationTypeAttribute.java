package com.torneno.connectedsystems.migration.http;

import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;

/**
 * Gives integrations saved before integration types existed the HTTP type, so that the migrations
 * after this one can branch on the type.
 */
public class SetIntegrationTypeAttribute implements Migration {
    public static final String MIGRATION_NAME = "SetIntegrationTypeAttribute";

    @Override
    public void migrate(Content content) {
        if (content instanceof OutboundIntegration) {
            OutboundIntegration oi = (OutboundIntegration) content;
            if (oi.getIntegrationType() == null || oi.getIntegrationType().isEmpty()) {
                oi.setIntegrationType(OutboundIntegrationDefinitionModule.INTEGRATION_HTTP_TYPE);
            }
        } else {
            throw new IllegalArgumentException("Object must be an integration");
        }
    }

    @Override
    public String getName() {
        return MIGRATION_NAME;
    }
}
