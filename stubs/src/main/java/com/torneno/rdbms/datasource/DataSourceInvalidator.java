// Stand-in for the platform: forgets data sources whose definition changed, so that the next use
// opens them afresh.
package com.torneno.rdbms.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

public class DataSourceInvalidator {
  private final Map<String, DataSource> openDataSources = new ConcurrentHashMap<>();

  /** The open data source of this uuid, opened with the given function on first use. */
  public DataSource getOrOpen(String uuid, Function<String, DataSource> open) {
    return openDataSources.computeIfAbsent(uuid, open);
  }

  public void invalidateDataSource(String uuid) {
    openDataSources.remove(uuid);
  }
}
