/*
 * Builds metric keys for integration executions, template method queue tracking and configuration
 * descriptor size, then forwards each event to the collector given at construction. Events that
 * are only counted go through log(key), and measured ones go through log(key, value).
 */
package com.torneno.connectedsystems.templateframework.metrics;

public class CstfProductMetricsLogger {

    private static final String INTEGRATION_EXECUTION = "integration.execution";
    /**
     * The templateId fills the %s, so templateId abc gives integration.execution.[abc].read. The
     * write key differs only in its last segment.
     */
    private static final String READ_INTEGRATION_FEATURE_KEY = INTEGRATION_EXECUTION + ".[%s].read" ;
    private static final String WRITE_INTEGRATION_FEATURE_KEY = INTEGRATION_EXECUTION + ".[%s].write";

    private static final String TEMPLATE_METHOD_QUEUE_TRACKING_MISS = "integration.template.queue.trackingMissing";
    private static final String TEMPLATE_METHOD_QUEUE_TIME = "integration.template.queue.waitTime";
    private static final String TEMPLATE_METHOD_QUEUE_SIZE = "integration.template.queue.size";
    private static final String CONFIGURATION_DESCRIPTOR_SIZE_KEY = "connectedSystems.configurationDescriptor.size";
    
    private final CstfProductMetricsAggregatedDataCollector cstfProductMetricsAggregatedDataCollector;

    public CstfProductMetricsLogger(CstfProductMetricsAggregatedDataCollector cstfProductMetricsAggregatedDataCollector) {
        this.cstfProductMetricsAggregatedDataCollector = cstfProductMetricsAggregatedDataCollector;
    }

    public void logReadIntegration(String templateId) {
        String key = String.format(READ_INTEGRATION_FEATURE_KEY, templateId);
        cstfProductMetricsAggregatedDataCollector.log(key);
    }

    public void logWriteIntegration(String templateId) {
        String key = String.format(WRITE_INTEGRATION_FEATURE_KEY, templateId);
        cstfProductMetricsAggregatedDataCollector.log(key);
    }
    
    /**
     * Logs the fixed tracking-missing key with no value attached.
     */
    public void logQueueTrackingMiss() {
        cstfProductMetricsAggregatedDataCollector.log(TEMPLATE_METHOD_QUEUE_TRACKING_MISS);
    }

    /**
     * The boxed Long is unboxed to call log(String, long), so a null argument throws
     * NullPointerException. The same holds for logQueueSize and logConfigurationDescriptorSize.
     */
    public void logQueueTime(Long nanos) {
        cstfProductMetricsAggregatedDataCollector.log(TEMPLATE_METHOD_QUEUE_TIME, nanos);
    }

    public void logQueueSize(Long queueSize){
        cstfProductMetricsAggregatedDataCollector.log(TEMPLATE_METHOD_QUEUE_SIZE, queueSize);
    }

    public void logConfigurationDescriptorSize(Long configurationDescriptorSize){
        cstfProductMetricsAggregatedDataCollector.log(CONFIGURATION_DESCRIPTOR_SIZE_KEY, configurationDescriptorSize);
    }
}
