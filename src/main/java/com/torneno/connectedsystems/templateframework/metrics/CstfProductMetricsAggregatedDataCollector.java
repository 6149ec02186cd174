/*
 * Receives product metrics either as a bare feature key or as a bucket with a numeric value.
 */
package com.torneno.connectedsystems.templateframework.metrics;

public interface CstfProductMetricsAggregatedDataCollector {
    void log(String featureKey);
    void log(String bucketIdentifier, long value);
}
