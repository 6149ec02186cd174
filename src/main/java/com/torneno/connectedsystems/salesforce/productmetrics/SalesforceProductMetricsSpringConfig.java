/*
 * Registers the SalesforceProductMetrics bean. Because the collector is injected with required =
 * false, the field stays null when no such bean exists, and the metrics object then records
 * nothing.
 */
package com.torneno.connectedsystems.salesforce.productmetrics;

import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SalesforceProductMetricsSpringConfig {
    @Autowired(required = false)
    public RecordsProductMetricsAggregatedDataCollector recordsProductMetricsAggregatedDataCollector;

    @Bean
    public SalesforceProductMetrics salesforceProductMetrics() {
        return new SalesforceProductMetrics(recordsProductMetricsAggregatedDataCollector);
    }
}
