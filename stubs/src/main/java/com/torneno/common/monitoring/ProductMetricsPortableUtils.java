// Stand-in for the platform: product-usage metrics recorded from portable code.
package com.torneno.common.monitoring;

public final class ProductMetricsPortableUtils {
  private ProductMetricsPortableUtils() {
  }

  public static void recordData(String key) {
    ProductMetricsAggregatedDataCollector.recordData(key);
  }
}
