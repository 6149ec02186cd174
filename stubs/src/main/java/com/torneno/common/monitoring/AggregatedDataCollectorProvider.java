// Stand-in for the platform: the registry of monitoring collectors by kind.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AggregatedDataCollectorProvider {
  private static final Map<AggregatedDataCollectorType, AggregatedDataCollector<?, ?, ?>> COLLECTORS = new ConcurrentHashMap<>();

  private AggregatedDataCollectorProvider() {
  }

  public static void setAggregatedDataCollector(AggregatedDataCollectorType type, AggregatedDataCollector<?, ?, ?> collector) {
    COLLECTORS.put(type, collector);
  }

}
