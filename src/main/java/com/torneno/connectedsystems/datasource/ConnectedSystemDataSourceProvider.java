/*
 * Looks up connected-system data sources through the service and exposes them as DataSource
 * objects or descriptors. The service is the source of truth for which UUIDs exist. The factory
 * builds the DataSource from the resolved info.
 */
package com.torneno.connectedsystems.datasource;

import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceFactory;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceProvider;
import com.torneno.rdbms.datasource.DataSourceType;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * For a given UUID, return a {@link DataSource} connection to it if possible.
 */
public class ConnectedSystemDataSourceProvider implements DataSourceProvider {
  private static final Logger LOG = Logger.getLogger(ConnectedSystemDataSourceProvider.class);
  private final ConnectedSystemDataSourceService csdsService;
  private final DataSourceFactory dataSourceFactory;

  public ConnectedSystemDataSourceProvider(
      final ConnectedSystemDataSourceService csdsService,
      final DataSourceFactory dataSourceFactory) {
    // Both collaborators are required, so a null fails at construction rather than on first
    // lookup.
    this.csdsService = Objects.requireNonNull(csdsService);
    this.dataSourceFactory = Objects.requireNonNull(dataSourceFactory);
  }

  @Override
  public Optional<DataSource> get(String uuid) {
    Preconditions.checkNotNull(uuid);
    final Optional<DataSourceInfo> dataSourceInfo = csdsService.getDataSourceInfo(uuid);
    if (dataSourceInfo.isPresent()) {
      LOG.debug("Data source [" + uuid + "] found in " + getClass());
      return Optional.of(dataSourceFactory.create(dataSourceInfo.get()));
    }
    LOG.debug("Data source [" + uuid + "] not found in " + getClass());
    return Optional.empty();
  }

  @Override
  public Optional<DataSourceDescriptor> getDescriptor(String uuid) {
    // Unlike get, this does not null-check the UUID. The descriptor keeps the caller's UUID, takes
    // the name from the info and is always typed CONNECTED_SYSTEM.
    Optional<DataSourceInfo> dataSourceInfoOptional = csdsService.getDataSourceInfo(uuid);
    if (dataSourceInfoOptional.isPresent()) {
      DataSourceInfo dataSourceInfo = dataSourceInfoOptional.get();
      return Optional.of(new DataSourceDescriptor(
          uuid, dataSourceInfo.getName(), DataSourceType.CONNECTED_SYSTEM));
    }
    return Optional.empty();
  }

  @Override
  public List<DataSourceDescriptor> getDescriptors() {
    // The list comes from the service unchanged and is not checked against getDataSourceInfo.
    return csdsService.getDataSourceDescriptors();
  }
}
