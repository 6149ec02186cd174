// Stand-in for the platform: its JDBC driver plug-ins. The plug-in loader installs each driver
// plug-in (a <jdbc-driver> module naming its java.sql.Driver class; plugin key
// com.torneno.plugins.jdbcdriver.<name>) when the driver is on the class path; the JDBC connected
// systems then list the installed keys and get their data sources here: the connected system's
// URL, user and password (or an OAuth client-credentials access token under its token property),
// connection properties and isolation level, through the chosen driver, with at most
// maxConnections connections open at once.
package com.torneno.suite.datasource;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.plugins.jdbcdriver.PluginDriverDataSourceService;
import com.torneno.plugins.jdbcdriver.PluginDriverException;
import com.torneno.plugins.jdbcdriver.PluginDriverInformationService;
import com.torneno.rdbms.datasource.ConnectingDataSource;
import com.torneno.rdbms.datasource.JdbcDataSourceConnectionTester;
import com.torneno.rdbms.datasource.TokenNotFoundDataSourceException;


import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.sql.DataSource;

public class JdbcDriverPlugins implements PluginDriverInformationService, PluginDriverDataSourceService {
  static final int DEFAULT_MAX_CONNECTIONS = 100;

  private final Map<String, Driver> drivers = new ConcurrentHashMap<>();
  private final Map<List<Object>, DataSource> cachedDataSources = new ConcurrentHashMap<>();

  /** Installs a driver plug-in; false when its driver class is not on the class path. */
  public boolean install(String driverKey, String driverClassName) {
    try {
      drivers.put(driverKey, (Driver) Class.forName(driverClassName).getDeclaredConstructor().newInstance());
      return true;
    } catch (ReflectiveOperationException | LinkageError e) {
      return false;
    }
  }

  @Override
  public Set<String> getAllPluginDriverKeys() {
    return new TreeSet<>(drivers.keySet());
  }

  @Override
  public DataSource getTestDataSource(SimpleConfiguration configuration) throws PluginDriverException {
    return new DriverDataSource(settings(configuration));
  }

  @Override
  public DataSource getCachedDataSource(SimpleConfiguration configuration) throws PluginDriverException {
    Settings settings = settings(configuration);
    return cachedDataSources.computeIfAbsent(settings.identity(), identity -> new DriverDataSource(settings));
  }

  private Settings settings(SimpleConfiguration configuration) throws PluginDriverException {
    String driverKey = configuration.getValue("driverPluginKey");
    Driver driver = driverKey == null ? null : drivers.get(driverKey);
    if (driver == null) {
      throw new PluginDriverException("driverNotInstalled", null, driverKey);
    }
    String url = configuration.getValue("connectionUrl");
    try {
      if (url == null || !driver.acceptsURL(url)) {
        throw new PluginDriverException("urlNotAccepted", null, url, driverKey);
      }
    } catch (SQLException e) {
      throw new PluginDriverException("urlNotAccepted", e, url, driverKey);
    }
    Object isolation = configuration.getValue("transactionIsolationLevelKey");
    Number maxConnections = configuration.getValue("maxConnections");
    OAuthConfigurationData oauth = "OAUTH_CLIENT_CREDENTIALS".equals(configuration.getValue("authType"))
        ? OAuthConfigurationData.builder().tokenUrl(configuration.getValue("tokenUrl"))
            .clientId(configuration.getValue("clientId")).clientSecret(configuration.getValue("clientSecret"))
            .scope(configuration.getValue("scope")).build()
        : null;
    Boolean includeScope = configuration.getValue("includeScope");
    return new Settings(driver, url, configuration.getValue("username"), configuration.getValue("password"),
        isolation == null || isolation.toString().isEmpty() ? null : Integer.valueOf(isolation.toString()),
        maxConnections == null ? DEFAULT_MAX_CONNECTIONS : maxConnections.intValue(), oauth,
        includeScope != null && includeScope, configuration.getValue("tokenRequestAdditionalParameters"),
        configuration.getValue("dsOAuthTokenProperty"));
  }

  /** What a data source connects with. */
  record Settings(Driver driver, String url, String username, String password, Integer isolation,
      int maxConnections, OAuthConfigurationData oauth, boolean includeScope, String tokenParameters,
      String tokenProperty) {
    List<Object> identity() {
      return Arrays.asList(driver.getClass().getName(), url, username, password, isolation, maxConnections,
          oauth == null ? null : oauth.getTokenUrl(), oauth == null ? null : oauth.getClientId(),
          oauth == null ? null : oauth.getClientSecret(), oauth == null ? null : oauth.getScope(), includeScope,
          tokenParameters, tokenProperty);
    }
  }

  /** Opens connections through the driver; closing one frees its slot. */
  static final class DriverDataSource extends ConnectingDataSource {
    private final Settings settings;
    private final Semaphore slots;

    DriverDataSource(Settings settings) {
      this.settings = settings;
      this.slots = new Semaphore(Math.max(1, settings.maxConnections()));
    }

    @Override
    public Connection getConnection() throws SQLException {
      Properties properties = new Properties();
      if (settings.oauth() != null) {
        String token;
        try {
          token = JdbcDataSourceConnectionTester.requestToken(settings.oauth(), settings.includeScope(), settings.tokenParameters());
        } catch (IOException | IllegalArgumentException e) {
          token = null;
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          token = null;
        }
        if (token == null) {
          throw new TokenNotFoundDataSourceException("No access token from " + settings.oauth().getTokenUrl());
        }
        properties.setProperty(settings.tokenProperty(), token);
      } else {
        if (settings.username() != null) {
          properties.setProperty("user", settings.username());
        }
        if (settings.password() != null) {
          properties.setProperty("password", settings.password());
        }
      }
      if (!slots.tryAcquire()) {
        throw new SQLException("All " + settings.maxConnections() + " connections of the data source are in use", "08004");
      }
      try {
        Connection connection = settings.driver().connect(settings.url(), properties);
        if (settings.isolation() != null) {
          connection.setTransactionIsolation(settings.isolation());
        }
        return releasingSlotOnClose(connection);
      } catch (SQLException | RuntimeException e) {
        slots.release();
        throw e;
      }
    }

    private Connection releasingSlotOnClose(Connection connection) {
      boolean[] closed = {false};
      return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
          (proxy, method, args) -> {
            if ("close".equals(method.getName()) && !closed[0]) {
              closed[0] = true;
              slots.release();
            }
            try {
              return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          });
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
      throw new SQLFeatureNotSupportedException("The data source connects with its connected system's credentials");
    }
  }
}
