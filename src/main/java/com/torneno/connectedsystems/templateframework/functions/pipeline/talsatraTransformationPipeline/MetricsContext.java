/*
 * Holds the per-call values that ProductLoggingStep turns into PluginMetricsData: the plugin time,
 * the method name and a template type. Instances come only from the two factories, which fix the
 * template type to Integration or ConnectedSystem; the other values are set through chaining
 * setters.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline;

/**
 * Context for metrics logging to be converted into a PluginMetricsData object.
 */
public final class MetricsContext {

    public static final String INTEGRATION_TYPE = "Integration";
    public static final String CONNECTED_SYSTEM_TYPE = "ConnectedSystem";

    private long pluginTime;
    private String methodName;
    private String templateType;

    private MetricsContext() {}

    public MetricsContext setPluginTime(long executionTime) {
        this.pluginTime = executionTime;
        return this;
    }

    public MetricsContext setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public String getMethodName() {
        return methodName;
    }

    public long getPluginTime() {
        return pluginTime;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * Private so the template type can only be one of the two constants chosen by the factories.
     */
    private MetricsContext setTemplateType(String templateType) {
        this.templateType = templateType;
        return this;
    }

    public static MetricsContext forIntegration() {
        return new MetricsContext().setTemplateType(INTEGRATION_TYPE);
    }

    public static MetricsContext forConnectedSystem() {
        return new MetricsContext().setTemplateType(CONNECTED_SYSTEM_TYPE);
    }
}
