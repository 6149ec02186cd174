// Stand-in for the platform: product metrics. Each key counts its events and sums the values
// recorded with it; the totals are written to the log4j category "com.talsatra.product-metrics".
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.log4j.Logger;

public final class ProductMetricsAggregatedDataCollector {
  private static final Logger LOG = Logger.getLogger("com.talsatra.product-metrics");
  private static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();
  private static final Map<String, LongAdder> SUMS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static void recordData(String key) {
    recordData(key, 1L);
  }

  public static void recordData(String key, long value) {
    COUNTS.computeIfAbsent(key, k -> new LongAdder()).increment();
    SUMS.computeIfAbsent(key, k -> new LongAdder()).add(value);
    LOG.info(key + "," + COUNTS.get(key).sum() + "," + SUMS.get(key).sum());
  }

  /** How many times the key was recorded. */
  public static long getCount(String key) {
    LongAdder count = COUNTS.get(key);
    return count == null ? 0 : count.sum();
  }
}
