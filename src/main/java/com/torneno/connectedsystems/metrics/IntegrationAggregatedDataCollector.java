/*
 * Declares a single sink that takes one CstIntegrationData record per call.
 */
package com.torneno.connectedsystems.metrics;

public interface IntegrationAggregatedDataCollector {
  void logIntegrationExecutionData(CstIntegrationData integrationData);
}
