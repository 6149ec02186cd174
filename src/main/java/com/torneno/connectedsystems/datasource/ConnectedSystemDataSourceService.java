package com.torneno.connectedsystems.datasource;

import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceInfo;

import java.util.List;
import java.util.Optional;

/**
 * The data sources that data-source connected systems (integration type "plugin.[DataSource].…")
 * define.
 */
public interface ConnectedSystemDataSourceService {

  List<DataSourceDescriptor> getDataSourceDescriptors();

  Optional<DataSourceInfo> getDataSourceInfo(String uuid);
}
