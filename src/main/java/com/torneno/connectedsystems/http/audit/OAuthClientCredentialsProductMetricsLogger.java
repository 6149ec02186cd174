package com.torneno.connectedsystems.http.audit;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;

/**
 * Sends usage to product metrics to track client credential usage count
 */
public final class OAuthClientCredentialsProductMetricsLogger {

  public static final String CLIENT_CREDS_PRODUCT_METRICS_PREFIX = "connectedSystems.clientCred";
  public static final String TEST_SUFFIX = ".test";
  public static final String REFRESH_SUFFIX = ".refresh";

  private OAuthClientCredentialsProductMetricsLogger() {
  }

  /**
   * Sends a new datapoint for a client credential test to the product metrics system. This should be used when
   * a client credential test token request is made.
   */
  public static void logClientCredentialTest(String result) {
    // result is appended unchanged, so it should start with '.'. For example, ".200" records
    // "connectedSystems.clientCred.test.200".
    ProductMetricsAggregatedDataCollector.recordData(CLIENT_CREDS_PRODUCT_METRICS_PREFIX + TEST_SUFFIX + result);
  }

  /**
   * Sends a new datapoint for an actual client credential token refresh to the product metrics system. This should
   * be used after the client credential flow has completed and a response code from the token call is received.
   * @param result a string (prefixed with '.') indicating the result
   */
  public static void logClientCredentialRefresh(String result) {
    // No separator is added, so a result without the leading '.' fuses into the suffix. For
    // example, "ok" gives "connectedSystems.clientCred.refreshok".
    ProductMetricsAggregatedDataCollector.recordData(CLIENT_CREDS_PRODUCT_METRICS_PREFIX + REFRESH_SUFFIX + result);
  }
}
