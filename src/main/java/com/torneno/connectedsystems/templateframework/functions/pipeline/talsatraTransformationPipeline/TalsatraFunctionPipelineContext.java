/*
 * Mutable state shared by the steps of one function pipeline call. The value arguments are fixed
 * at construction, and every other field is set through a setter that returns this so callers can
 * chain the calls. Steps communicate through this object:
 * DelegateToIntegrationConfigurationPipelineStep writes the template ID and connected system
 * descriptor, and ProductLoggingStep reads them together with the MetricsContext after the next
 * step returns.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.TalsatraScriptContext;

public class TalsatraFunctionPipelineContext {

    private TalsatraScriptContext talsatraScriptContext;
    /**
     * Expected to be set before the delegating step runs, because that step writes the plugin time
     * into it without a null check.
     */
    private MetricsContext metricsContext;
    /**
     * Starts null and is filled in from the value arguments by the delegating step;
     * ProductLoggingStep reads it when building metrics or a warning.
     */
    private TemplateId templateId;
    /**
     * Stays null until the delegating step copies it back; a null value tells ProductLoggingStep
     * to skip recording metrics.
     */
    private ConnectedSystemDescriptor connectedSystemDescriptor;
    private ConfigurationDescriptor configurationDescriptor;
    private PropertyPath propertyPath;
    private ExecutionContext executionContext;
    private TalsatraFunctionValueArguments valueArguments;

    /**
     * The value arguments can only be set here; all other fields start null.
     */
    public TalsatraFunctionPipelineContext(TalsatraFunctionValueArguments valueArguments) {
        this.valueArguments = valueArguments;
    }

    /**
     * Supplies the session and the script context that the delegating step uses to build its inner
     * context and resolve the property path.
     */
    public TalsatraFunctionPipelineContext setTalsatraScriptContext(TalsatraScriptContext talsatraScriptContext) {
        this.talsatraScriptContext = talsatraScriptContext;
        return this;
    }

    public TalsatraFunctionPipelineContext setTemplateId(TemplateId templateId) {
        this.templateId = templateId;
        return this;
    }

    public TalsatraFunctionPipelineContext setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
        return this;
    }

    public TalsatraFunctionPipelineContext setMetricsContext(MetricsContext metricsContext) {
        this.metricsContext = metricsContext;
        return this;
    }

    public TalsatraFunctionPipelineContext setConnectedSystemDescriptor(ConnectedSystemDescriptor connectedSystemDescriptor) {
        this.connectedSystemDescriptor = connectedSystemDescriptor;
        return this;
    }

    public TalsatraFunctionPipelineContext setConfigurationDescriptor(ConfigurationDescriptor configurationDescriptor) {
        this.configurationDescriptor = configurationDescriptor;
        return this;
    }

    public TalsatraFunctionValueArguments getValueArguments() {
        return valueArguments;
    }

    public MetricsContext getMetricsContext() {
        return metricsContext;
    }

    public TalsatraScriptContext getTalsatraScriptContext() {
        return talsatraScriptContext;
    }

    public TemplateId getTemplateId() {
        return templateId;
    }

    public ConfigurationDescriptor getConfigurationDescriptor() {
        return configurationDescriptor;
    }

    public TalsatraFunctionPipelineContext setPropertyPath(PropertyPath propertyPath) {
        this.propertyPath = propertyPath;
        return this;
    }

    public ConnectedSystemDescriptor getConnectedSystemDescriptor() {
        return connectedSystemDescriptor;
    }

    public PropertyPath getPropertyPath() {
        return propertyPath;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }
}
