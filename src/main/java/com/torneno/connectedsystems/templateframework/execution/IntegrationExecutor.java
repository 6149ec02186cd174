/*
 * Computes the initial stored-form configuration for an integration template by running the
 * configuration pipeline with only a template id and a connected system uuid. The pipeline result
 * is converted to a dictionary value and checked for an error entry. It is then converted from UI
 * form to stored form. On error an empty dictionary is returned instead of an exception being
 * thrown.
 */
package com.torneno.connectedsystems.templateframework.execution;

import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.ConfigurationPipelineContextImpl;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.IntegrationConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResult;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResultConverter;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class IntegrationExecutor {

    public final IntegrationConfigurationPipeline integrationConfigurationPipeline;
    public final Convert convert;
    public final PipelineResultConverter pipelineResultConverter;

    public IntegrationExecutor(IntegrationConfigurationPipeline integrationConfigurationPipeline,
                               Convert convert,
                               PipelineResultConverter pipelineResultConverter) {
        this.integrationConfigurationPipeline = integrationConfigurationPipeline;
        this.convert = convert;
        this.pipelineResultConverter = pipelineResultConverter;
    }

    public Value<Dictionary> getInitialConfiguration(TemplateId templateId, String connectedSystemUuid) {

        // Only the template id and connected system uuid are supplied; the three remaining
        // constructor arguments are null.
        IntegrationPipelineContext pipelineContext = new ConfigurationPipelineContextImpl(templateId, connectedSystemUuid,
                null, null, null);
        PipelineResult pipelineResult = integrationConfigurationPipeline.execute(pipelineContext);
        Value<Dictionary> initialConfigurationDescriptor = pipelineResultConverter.toTalsatraValue(pipelineResult);
        // A pipeline error is not raised, so the caller gets an empty dictionary and cannot tell
        // it apart from an empty configuration.
        if (configurationHasError(initialConfigurationDescriptor)) {
            return Dictionary.empty();
        }
        return convert
                .fromUIForm()
                .toStoredForm()
                .convertConfigurationDescriptor(initialConfigurationDescriptor);
    }

    private boolean configurationHasError(Value<Dictionary> intialConfigDescriptor)
    {
        // Any non-null value under the error key counts as failure, whatever its content.
        return !Value.isNull(intialConfigDescriptor.getValue().getValue("error"));
    }

}
