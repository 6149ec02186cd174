// Stand-in for the platform: a monitoring collector that keeps one aggregate per detail key.
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AggregatedDataCollector<L extends LoggingData, A extends AggregatedData<L>, K> {

  public abstract void recordData(L loggingData);

  public abstract A getSummaryData();

  public abstract ConcurrentHashMap<K, A> getDetailsData();

  protected abstract A createNewAggregatedData(K key, L loggingData);

  /** Adds the event to the aggregate of its key, creating the aggregate on the key's first event. */
  protected void recordDetailedData(K key, L loggingData) {
    getDetailsData().computeIfAbsent(key, k -> createNewAggregatedData(k, loggingData)).recordData(loggingData);
  }
}
