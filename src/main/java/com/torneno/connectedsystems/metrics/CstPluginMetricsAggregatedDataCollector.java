/*
 * Declares a single sink that takes one PluginMetricsData record per call.
 */
package com.torneno.connectedsystems.metrics;

public interface CstPluginMetricsAggregatedDataCollector {
  void recordData(PluginMetricsData pluginMetricsData);
}
