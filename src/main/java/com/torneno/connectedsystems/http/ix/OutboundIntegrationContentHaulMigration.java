/*
 * Runs the import/export migration script from OutboundIntegrationScriptProvider on an outbound
 * integration in place, getting a new provider and script on each call.
 */
package com.torneno.connectedsystems.http.ix;

import com.torneno.connectedsystems.http.migration.OutboundIntegrationScriptProvider;
import com.torneno.migration.MigrationScript;
import com.torneno.rules.integrations.OutboundIntegration;

public final class OutboundIntegrationContentHaulMigration {

    private OutboundIntegrationContentHaulMigration() {
    }

    public static void migrate(OutboundIntegration outboundIntegration) {
        MigrationScript migrator = new OutboundIntegrationScriptProvider().getScriptForIx();
        migrator.migrate(outboundIntegration);
    }
}
