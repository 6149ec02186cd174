// Stand-in for the platform: what it takes to open a data source. The password is cipher text of
// the public EncryptionService.
package com.torneno.rdbms.datasource;

import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;

public class DataSourceInfo {
  private String name;
  private DatabaseType type;
  private String connectionUrl;
  private String username;
  private String password;
  private int maxConnections;
  private String properties;
  private OAuthConfiguration oAuthConfiguration;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DatabaseType getType() {
    return type;
  }

  public void setType(DatabaseType type) {
    this.type = type;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public void setConnectionUrl(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public void setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
  }

  public String getProperties() {
    return properties;
  }

  public void setProperties(String properties) {
    this.properties = properties;
  }

  public OAuthConfiguration getOAuthConfiguration() {
    return oAuthConfiguration;
  }

  public void setOAuthConfiguration(OAuthConfiguration oAuthConfiguration) {
    this.oAuthConfiguration = oAuthConfiguration;
  }
}
