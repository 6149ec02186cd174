/*
 * Records one aggregated product-metrics event, under a fixed metric key, for each unsupported
 * Salesforce field type reported to it.
 */
package com.torneno.connectedsystems.salesforce.productmetrics;

import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;

public class SalesforceProductMetrics{
    private RecordsProductMetricsAggregatedDataCollector recordsProductMetricsAggregatedDataCollector;

    public SalesforceProductMetrics(RecordsProductMetricsAggregatedDataCollector recordsProductMetricsAggregatedDataCollector) {
        this.recordsProductMetricsAggregatedDataCollector = recordsProductMetricsAggregatedDataCollector;
    }

    public void recordUnknownDataType() {
        // The collector may be absent from the Spring context, and a null collector turns this
        // call into a no-op.
        if (recordsProductMetricsAggregatedDataCollector == null) {
            return;
        }
        recordsProductMetricsAggregatedDataCollector.log("recordTypeDesigner.save.replicated.salesForce.unsupportedField");
    }
}
