// Stand-in for the platform: the data stores opened over external data sources, cached by data
// source key.
package com.torneno.type.external.teneoimpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TeneoDataStoreFactory {
  private static final Map<String, Map<String, Object>> STORES_BY_DATA_SOURCE = new ConcurrentHashMap<>();

  private TeneoDataStoreFactory() {
  }

  /** Drops every data store cached for the data source. */
  public static void removeAllByDataSourceKey(String dataSourceKey) {
    STORES_BY_DATA_SOURCE.remove(dataSourceKey);
  }
}
