// Stand-in for the platform: how one data source connects (its name, database type, URL and user).
package com.torneno.rdbms.datasource;

public class DataSourceConnectionInfo {
  private final String name;
  private final DatabaseType type;
  private final String connectionUrl;
  private final String username;

  public DataSourceConnectionInfo(String name, DatabaseType type, String connectionUrl, String username) {
    this.name = name;
    this.type = type;
    this.connectionUrl = connectionUrl;
    this.username = username;
  }

  public String getName() {
    return name;
  }

  public DatabaseType getType() {
    return type;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public String getUsername() {
    return username;
  }
}
