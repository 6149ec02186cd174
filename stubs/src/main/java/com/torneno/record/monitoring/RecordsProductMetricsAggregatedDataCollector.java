// Stand-in for the platform: the host's record replication service.
package com.torneno.record.monitoring;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;

/**
 * Counts the records product's usage events among the platform's product metrics.
 */
public class RecordsProductMetricsAggregatedDataCollector {
  public void log(String key) {
    ProductMetricsAggregatedDataCollector.recordData(key);
  }
}
