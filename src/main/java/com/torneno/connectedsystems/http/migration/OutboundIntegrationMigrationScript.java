package com.torneno.connectedsystems.http.migration;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationExpressionWriter;
import com.torneno.migration.Migration;
import com.torneno.migration.MigrationScript;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * {@link MigrationScript} for {@link com.torneno.rules.integrations.OutboundIntegration} objects
 *
 * Each integration definitionField is updated to the correct format.
 *
 */
public class OutboundIntegrationMigrationScript extends MigrationScript {

    /**
     * Resolved once, when the class loads, so the application context must already hold this bean.
     */
    private static final ConnectedSystemTemplateDataExpressionWriter templateDataExpressionWriter =
            (ConnectedSystemTemplateDataExpressionWriter)ApplicationContextHolder.getBean(ConnectedSystemTemplateDataExpressionWriter.class);

    public OutboundIntegrationMigrationScript(List<Migration> migrations, Logger log) {
        super(migrations, log);
    }

    /**
    * Runs the migrations and, if there are any, regenerates the outbound integration's definition
    * @param content the outbound integration content
    */
    @Override
    public void migrate(Content content) {
        // The definition is regenerated after the migrations have run, so that it reflects the
        // migrated fields.
        super.migrate(content);
        // With no migrations to run, the stored definition is left as it is.
        if (!isEmpty()) {
            // The cast assumes every content passed in is an integration. Any other content throws
            // ClassCastException.
            OutboundIntegration oi = (OutboundIntegration) content;
            OutboundIntegrationExpressionWriter expressionWriter = new OutboundIntegrationExpressionWriter(templateDataExpressionWriter);
            String executionExpression = expressionWriter.generateExecutionExpressionFromContent(oi);
            oi.setDefinition(executionExpression);
        }
    }
}
