// Stand-in for the platform: opens data sources. Each connection goes through DriverManager with
// the info's URL, user, decrypted password and "key=value;key=value" properties.
package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.encryption.EncryptionService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public class DataSourceFactory {
  private final EncryptionService encryptionService;

  public DataSourceFactory(EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  public DataSource create(DataSourceInfo info) {
    Properties properties = JdbcDataSourceConnectionTester.parse(info.getProperties());
    if (info.getUsername() != null) {
      properties.setProperty("user", info.getUsername());
    }
    if (info.getPassword() != null) {
      properties.setProperty("password", encryptionService.decryptFromString(info.getPassword()));
    }
    return new DriverManagerDataSource(info.getConnectionUrl(), properties);
  }

  private static final class DriverManagerDataSource extends ConnectingDataSource {
    private final String url;
    private final Properties properties;

    DriverManagerDataSource(String url, Properties properties) {
      this.url = url;
      this.properties = properties;
    }

    @Override
    public Connection getConnection() throws SQLException {
      return DriverManager.getConnection(url, properties);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
      Properties given = new Properties();
      given.putAll(properties);
      given.setProperty("user", username);
      given.setProperty("password", password);
      return DriverManager.getConnection(url, given);
    }
  }
}
