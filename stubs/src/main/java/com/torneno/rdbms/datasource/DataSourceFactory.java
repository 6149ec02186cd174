// Stand-in for the platform: opens data sources. Each connection goes through DriverManager with
// the info's URL, user, decrypted password and "key=value;key=value" properties.
package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.encryption.EncryptionService;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DataSourceFactory {
  private final EncryptionService encryptionService;

  public DataSourceFactory(EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  public DataSource create(DataSourceInfo info) {
    Properties properties = new Properties();
    if (info.getProperties() != null) {
      for (String pair : info.getProperties().split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          properties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
    }
    if (info.getUsername() != null) {
      properties.setProperty("user", info.getUsername());
    }
    if (info.getPassword() != null) {
      properties.setProperty("password", encryptionService.decryptFromString(info.getPassword()));
    }
    return new DriverManagerDataSource(info.getConnectionUrl(), properties);
  }

  private static final class DriverManagerDataSource implements DataSource {
    private final String url;
    private final Properties properties;
    private PrintWriter logWriter;
    private int loginTimeout;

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

    @Override
    public PrintWriter getLogWriter() {
      return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
      logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) {
      loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
      return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
      if (iface.isInstance(this)) {
        return iface.cast(this);
      }
      throw new SQLException("Not a wrapper of " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
      return iface.isInstance(this);
    }
  }
}
