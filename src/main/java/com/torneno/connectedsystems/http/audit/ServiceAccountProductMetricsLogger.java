package com.torneno.connectedsystems.http.audit;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;

/**
 * Sends usage to product metrics to track Google Service Account usage count
 */
public final class ServiceAccountProductMetricsLogger {

  /**
   * Keys take the form prefix + suffix + result, for example "connectedSystems.gsa.refresh" +
   * ".200". These constants are private here, unlike in the client credentials logger.
   */
  private static final String SERVICE_ACCOUNT_PRODUCT_METRICS_PREFIX = "connectedSystems.gsa";
  private static final String TEST_SUFFIX = ".test";
  private static final String REFRESH_SUFFIX= ".refresh";

  private ServiceAccountProductMetricsLogger() {
  }

  /**
   * Sends a new datapoint for a Google Service Account test to the product metrics system. This should be used when
   * a Google Service Account test token request is made.
   */
  public static void logGsaTest(String result) {
    // result is appended as given, so a null result becomes the text "null" in the key.
    ProductMetricsAggregatedDataCollector.recordData(SERVICE_ACCOUNT_PRODUCT_METRICS_PREFIX + TEST_SUFFIX + result);
  }

  /**
   * Sends a new datapoint for an actual Google Service Account token refresh to the product metrics system. This should
   * be used after the GSA flow has completed and a response code from the token call is received.
   * @param result a string (prefixed with '.') indicating the result
   */
  public static void logGsaRefresh(String result) {
    ProductMetricsAggregatedDataCollector.recordData(SERVICE_ACCOUNT_PRODUCT_METRICS_PREFIX + REFRESH_SUFFIX + result);
  }
}
