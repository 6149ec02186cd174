/*
 * Records two metrics entries under the same plugin key with different operations and checks that
 * the details map keeps a single entry for that key, carrying the operation of the later call,
 * testConnection.
 */
package com.torneno.connectedsystems.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.connectedsystems.metrics.PluginMetricsData;

import org.junit.jupiter.api.Test;

class CstPluginMetricsAggregatedDataCollectorAdapterTest {
  @Test
  void callsForOneConnectedSystemTemplateShareItsDetailEntry() {
    CstPluginMetricsAggregatedDataCollectorAdapter collector = new CstPluginMetricsAggregatedDataCollectorAdapter();
    collector.recordData(new PluginMetricsData("plugin.[Metrics].[twoCalls]", "read", "getData", 5, 10, "READ", ""));
    collector.recordData(new PluginMetricsData("plugin.[Metrics].[twoCalls]", "read", "testConnection", 7, 12, "READ", ""));
    assertEquals("testConnection", collector.getDetailsData().get("plugin.[Metrics].[twoCalls]").getValueForColumn("OPERATION"));
  }
}
