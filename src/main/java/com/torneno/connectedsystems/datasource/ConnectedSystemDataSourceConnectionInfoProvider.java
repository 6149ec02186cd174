/*
 * Reports connection information for every data source defined by connected systems. It lists the
 * descriptors from the service and resolves each to its DataSourceInfo by UUID. Descriptors with
 * no info are dropped. The rest go to the base class's getConnectionInfos, whose factory was
 * passed in through the constructor.
 */
package com.torneno.connectedsystems.datasource;

import com.torneno.rdbms.datasource.AbstractDataSourceConnectionInfoProvider;
import com.torneno.rdbms.datasource.DataSourceConnectionInfo;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceFactory;
import com.torneno.rdbms.datasource.DataSourceInfo;

import java.util.List;
import java.util.Optional;

/**
 * Provides connection information about connected system data sources
 */
public class ConnectedSystemDataSourceConnectionInfoProvider extends AbstractDataSourceConnectionInfoProvider {
  private final ConnectedSystemDataSourceService connectedSystemDataSourceService;

  public ConnectedSystemDataSourceConnectionInfoProvider(ConnectedSystemDataSourceService connectedSystemDataSourceService,
                                                         DataSourceFactory dataSourceFactory) {
    super(dataSourceFactory);
    this.connectedSystemDataSourceService = connectedSystemDataSourceService;
  }

  @Override
  public List<DataSourceConnectionInfo> get() {
    List<DataSourceDescriptor> csDataSourceDescriptors = connectedSystemDataSourceService.getDataSourceDescriptors();
    // flatMap over Optional::stream drops each descriptor whose UUID has no data source info, so
    // the result can be shorter than the descriptor list.
    List<DataSourceInfo> csDataSources = csDataSourceDescriptors
        .stream()
        .map(descriptor -> connectedSystemDataSourceService.getDataSourceInfo(descriptor.getUuid()))
        .flatMap(Optional::stream)
        .toList();
    // This call returns the CS Data Source connection information
    return getConnectionInfos(csDataSources);
  }
}
