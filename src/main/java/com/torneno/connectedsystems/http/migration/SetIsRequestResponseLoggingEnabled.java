/*
 * Normalizes the request and response logging flag of an outbound integration so that any value
 * other than TRUE, including null, becomes false.
 */
package com.torneno.connectedsystems.http.migration;

import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;

/**
 * Sets isRequestResponseLoggingEnabled to false when it is not enabled.
 */
public class SetIsRequestResponseLoggingEnabled implements Migration {
    public static final String MIGRATION_NAME = "SetIsRequestResponseLoggingEnabled";

    public void migrate(Content content) {
        if (content instanceof OutboundIntegration) {
            OutboundIntegration oi = (OutboundIntegration) content;
            // Boolean.TRUE.equals also handles null, so a missing flag takes this branch, while an
            // enabled flag is left untouched.
            if (!Boolean.TRUE.equals(oi.getIsRequestResponseLoggingEnabled())) {
                oi.setIsRequestResponseLoggingEnabled(false);
            }
        } else {
            throw new IllegalArgumentException("Object must be an integration");
        }
    }

    public String getName() {
        return MIGRATION_NAME;
    }

}
