// Stand-in for the platform: names a data source (uuid, name, where it is defined).
package com.torneno.rdbms.datasource;

public class DataSourceDescriptor {
  private final String uuid;
  private final String name;
  private final DataSourceType type;

  public DataSourceDescriptor(String uuid, String name, DataSourceType type) {
    this.uuid = uuid;
    this.name = name;
    this.type = type;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public DataSourceType getType() {
    return type;
  }
}
