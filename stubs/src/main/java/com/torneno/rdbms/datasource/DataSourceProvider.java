// Stand-in for the platform: a source of named data sources.
package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public interface DataSourceProvider {

  Optional<DataSource> get(String uuid);

  Optional<DataSourceDescriptor> getDescriptor(String uuid);

  List<DataSourceDescriptor> getDescriptors();
}
