package com.torneno.connectedsystems.monitor;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;

import org.apache.log4j.Logger;

public final class ConnectedSystemProductMetricsLogger {

  private static final Logger LOGGER = Logger.getLogger(ConnectedSystemProductMetricsLogger.class);

  private static final String CS_UPDATE_PRODUCT_METRIC_KEY = "connectedSystems.systemApi.update.%s";

  private ConnectedSystemProductMetricsLogger() {
  }

  /**
   * Log an event in Product Metrics for calling the update connected system API
   * @param integrationType The integration type of the connected system being updated
   */
  public static void logEvent(String integrationType) {
    try {
      // The integration type becomes the key suffix, e.g. "X" gives
      // "connectedSystems.systemApi.update.X".
      ProductMetricsAggregatedDataCollector.recordData(String.format(CS_UPDATE_PRODUCT_METRIC_KEY, integrationType));
    } catch (Exception ex) {
      LOGGER.error("Failed to update product metrics", ex);
    }
  }
}
