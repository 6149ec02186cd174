/*
 * Bridges a function pipeline to the integration configuration pipeline. It reads the template ID,
 * connected system UUID, property path and descriptor from the function's value arguments. It
 * converts the descriptor from its UI Value form into a Java ConfigurationDescriptor and runs the
 * configuration pipeline on a new ConfigurationPipelineContextImpl, then converts the pipeline's
 * result back into a Value. Whether the run succeeds or throws, the connected system descriptor
 * and plugin time it produced are copied onto the outer function context, where ProductLoggingStep
 * reads them to record metrics.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.ConfigurationPipelineContextImpl;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.IntegrationConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResult;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResultConverter;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.Value;

/**
 * Converts the Value arguments to their Java forms, runs the integration configuration pipeline,
 * and returns its result as an Talsatra value.
 */
public class DelegateToIntegrationConfigurationPipelineStep implements TalsatraFunctionPipelineStep<Value> {

    /**
     * All per-call state lives in the contexts passed to execute; these final fields only hold
     * collaborators.
     */
    private final IntegrationConfigurationPipeline pipeline;
    private final Convert convert;
    private final PipelineResultConverter pipelineResultConverter;

    public DelegateToIntegrationConfigurationPipelineStep(IntegrationConfigurationPipeline pipeline, Convert convert, PipelineResultConverter pipelineResultConverter) {
        this.pipeline = pipeline;
        this.convert = convert;
        this.pipelineResultConverter = pipelineResultConverter;
    }

    @Override
    public Value execute(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) {

        TalsatraFunctionValueArguments valueArguments = talsatraFunctionPipelineContext.getValueArguments();
        TalsatraScriptContext scriptContext = talsatraFunctionPipelineContext.getTalsatraScriptContext();

        // Unpack arguments from the TalsatraFunctionValueArguments class
        TemplateId integrationTemplateId = valueArguments.getTemplateId();
        // The template ID is recorded on the outer context before anything can fail, so
        // ProductLoggingStep has it when it builds metrics or logs a warning.
        talsatraFunctionPipelineContext.setTemplateId(integrationTemplateId);
        String connectedSystemUuid =  valueArguments.getConnectedSystemUuid();
        // Null when the property path argument holds a null Value.
        PropertyPath propertyPath = valueArguments.getPropertyPath(scriptContext);
        Value integrationConfigurationDescriptorAsValue = valueArguments.getConfigurationDescriptor();

        // Convert the configuration descriptor from a Value to the relevant Java representation
        ConfigurationDescriptor integrationConfigurationDescriptor = convert
                .fromUIForm()
                .toJavaConfigurationForm()
                .convertConfigurationDescriptor(integrationConfigurationDescriptorAsValue);

        ConfigurationPipelineContextImpl pipelineContext = new ConfigurationPipelineContextImpl(
                integrationTemplateId,
                connectedSystemUuid,
                propertyPath,
                integrationConfigurationDescriptor,
                scriptContext.getSession());
        
        try {
            // Control passes to the integration configuration pipeline here; any exception
            // propagates once the finally block has run.
            PipelineResult pipelineResult = pipeline.execute(null, pipelineContext);
            return pipelineResultConverter.toTalsatraValue(pipelineResult);
        } finally {
            // This runs in finally so a failed pipeline still reports what it produced;
            // ProductLoggingStep records metrics only when this descriptor is non-null.
            talsatraFunctionPipelineContext.setConnectedSystemDescriptor(pipelineContext.getConnectedSystemDescriptor());
            // A missing plugin timing is reported as 0 ms, and a timing of 120 ms is copied as
            // 120. The outer context must carry a MetricsContext, since it is written to without a
            // null check.
            long pluginTime = pipelineContext.getPluginTime() == null ? 0 : pipelineContext.getPluginTime().getTimeInMs();
            talsatraFunctionPipelineContext.getMetricsContext().setPluginTime(pluginTime);
        }
    }
}
