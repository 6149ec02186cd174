/*
 * Regenerates the execution expression of plugin-based outbound integrations from their content
 * and stores it as the definition. Integrations that are not plugin-based keep their definition,
 * and content that is not an integration is rejected.
 */
package com.torneno.connectedsystems.http.migration;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationExpressionWriter;
import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;

/**
 * Convert all plugin-based Integrations by regenerating their expression definition
 */
public class SetIntegrationTemplateRuleDefinition implements Migration {
    public static final String MIGRATION_NAME = "SetIntegrationTemplateRuleDefinition";

    public void migrate(Content content) {
        if (content instanceof OutboundIntegration) {
            OutboundIntegration oi = (OutboundIntegration) content;
            // The writer is looked up and built for every integration, including those that are
            // not plugin-based and never use it.
            ConnectedSystemTemplateDataExpressionWriter templateDataExpressionWriter =
                    (ConnectedSystemTemplateDataExpressionWriter) ApplicationContextHolder.getBean(ConnectedSystemTemplateDataExpressionWriter.class);
            OutboundIntegrationExpressionWriter expressionWriter =
                    new OutboundIntegrationExpressionWriter(templateDataExpressionWriter);
            if (OutboundIntegrationDefinitionModule.isIntegrationTypePluginBased(oi.getIntegrationType())) {
                // The expression is generated from the integration's current content, so it
                // reflects changes made by migrations that ran earlier in the same list.
                String executionExpression = expressionWriter.generateExecutionExpressionFromContent(oi);
                oi.setDefinition(executionExpression);
            }
        } else {
            throw new IllegalArgumentException("Object must be an integration");
        }
    }

    public String getName() {
        return MIGRATION_NAME;
    }

}
