/*
 * Holds one plugin timing record as an immutable value: every field is final, the constructor
 * assigns them all, and there are no setters. With no equals or hashCode of its own, two instances
 * with the same values are still different objects.
 */
package com.torneno.connectedsystems.metrics;

public final class PluginMetricsData {

    private final String connectedSystem;
    private final String templateName;
    private final String operation;
    private final long pluginTimeMs;
    private final long totalTimeMs;
    private final String templateType;
    private final String authType;

    /**
     * Arguments are positional, and pluginTimeMs and totalTimeMs are adjacent longs, so swapping
     * them compiles without error; the five Strings can be swapped the same way.
     */
    public PluginMetricsData(
            final String connectedSystem,
            final String templateName,
            final String operation,
            final long pluginTimeMs,
            final long totalTimeMs,
            final String templateType,
            final String authType) {
        this.connectedSystem = connectedSystem;
        this.totalTimeMs = totalTimeMs;
        this.templateName = templateName;
        this.operation = operation;
        this.pluginTimeMs = pluginTimeMs;
        this.templateType = templateType;
        this.authType = authType;
    }

    public long getTotalTimeMs() {
        return totalTimeMs;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getOperation() {
        return operation;
    }

    public long getPluginTimeMs() {
        return pluginTimeMs;
    }

    public String getConnectedSystem() {
        return connectedSystem;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getAuthType() {
        return authType;
    }
}
