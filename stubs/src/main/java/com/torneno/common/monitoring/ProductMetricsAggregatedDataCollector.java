// Stand-in for the platform: product-usage metrics, counted and summed per key in memory.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class ProductMetricsAggregatedDataCollector {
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
  }

  public static long getCount(String key) {
    LongAdder count = COUNTS.get(key);
    return count == null ? 0L : count.sum();
  }

  public static long getSum(String key) {
    LongAdder sum = SUMS.get(key);
    return sum == null ? 0L : sum.sum();
  }
}
