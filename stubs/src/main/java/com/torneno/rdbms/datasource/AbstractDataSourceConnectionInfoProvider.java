// Stand-in for the platform: lists how the data sources of one kind connect.
package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractDataSourceConnectionInfoProvider {
  protected final DataSourceFactory dataSourceFactory;

  protected AbstractDataSourceConnectionInfoProvider(DataSourceFactory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  public abstract List<DataSourceConnectionInfo> get();

  protected List<DataSourceConnectionInfo> getConnectionInfos(List<DataSourceInfo> dataSourceInfos) {
    return dataSourceInfos.stream()
        .map(info -> new DataSourceConnectionInfo(info.getName(), info.getType(), info.getConnectionUrl(), info.getUsername()))
        .collect(Collectors.toList());
  }
}
