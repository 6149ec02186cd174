/*
 * Bridges the template framework's product metrics interface to
 * ProductMetricsAggregatedDataCollector: each log overload forwards its key, and the metric when
 * one is given, to the matching static recordData.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsAggregatedDataCollector;

public class CstfProductMetricsAggregatedDataCollectorAdapter implements CstfProductMetricsAggregatedDataCollector {
    public void log(String key) {
        ProductMetricsAggregatedDataCollector.recordData(key);
    }

    public void log(String key, long metric) {
        ProductMetricsAggregatedDataCollector.recordData(key, metric);
    }
}
