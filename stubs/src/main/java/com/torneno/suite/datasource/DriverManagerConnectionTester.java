// Stand-in for the platform: the data-source connection tester a data-source connected system's
// connection test calls. It opens a connection with the JDBC driver the URL names (user and
// password, or an OAuth 2.0 client-credentials access token put under the driver's token
// property) plus the "k=v;k=v" connection properties, and names the error kind when that fails.
package com.torneno.suite.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringJoiner;

import javax.net.ssl.SSLHandshakeException;

public class DriverManagerConnectionTester implements DataSourceConnectionTester {
  static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS_ERROR";
  static final String UNKNOWN_DATABASE = "UNKNOWN_DATABASE_ERROR";
  static final String INVALID_HOSTNAME = "INVALID_HOSTNAME_ERROR";
  static final String INVALID_URL = "INVALID_URL_ERROR";
  static final String AURORA_MYSQL_USING_MARIA_DRIVER = "AURORA_MYSQL_USING_MARIA_DRIVER_ERROR";
  static final String UNTRUSTED_CERTIFICATE = "TRUSTED_SERVER_CERTIFICATE_NOT_FOUND_ERROR";
  static final String NO_ACCESS_TOKEN = "OAUTH_ACCESS_TOKEN_NOT_FOUND_ERROR";
  static final String GENERIC = "GENERIC_ERROR";
  private static final int LOGIN_TIMEOUT_SECONDS = 10;

  @Override
  public String testConnection(String connectionUrl, String username, String password, String dbDisplayName,
      String properties) {
    Properties connectionProperties = parse(properties);
    if (username != null) {
      connectionProperties.setProperty("user", username);
    }
    if (password != null) {
      connectionProperties.setProperty("password", password);
    }
    return connect(connectionUrl, connectionProperties);
  }

  @Override
  public String testConnection(String connectionUrl, String dbDisplayName, String properties,
      OAuthConfigurationData oAuthConfigurationData, String accessTokenPropertyKey, boolean includeScope,
      String tokenRequestAdditionalParams) {
    String accessToken;
    try {
      accessToken = requestAccessToken(oAuthConfigurationData, includeScope, tokenRequestAdditionalParams);
    } catch (IOException | IllegalArgumentException e) {
      accessToken = null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      accessToken = null;
    }
    if (accessToken == null) {
      return NO_ACCESS_TOKEN;
    }
    Properties connectionProperties = parse(properties);
    connectionProperties.setProperty(accessTokenPropertyKey, accessToken);
    return connect(connectionUrl, connectionProperties);
  }

  private static String connect(String connectionUrl, Properties connectionProperties) {
    if (connectionUrl == null) {
      return INVALID_URL;
    }
    if (connectionUrl.startsWith("jdbc:mariadb:aurora:")) {
      // The MariaDB driver no longer has an Aurora mode.
      return AURORA_MYSQL_USING_MARIA_DRIVER;
    }
    DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
    try (Connection connection = DriverManager.getConnection(connectionUrl, connectionProperties)) {
      return connection.isValid(LOGIN_TIMEOUT_SECONDS) ? null : GENERIC;
    } catch (SQLException e) {
      return errorOf(e);
    }
  }

  /** The error kind: by SQL state or vendor code (PostgreSQL, MariaDB/MySQL), else by the cause. */
  static String errorOf(SQLException e) {
    String state = e.getSQLState() == null ? "" : e.getSQLState();
    int code = e.getErrorCode();
    if ("28P01".equals(state) || "28000".equals(state) || code == 1045) {
      return INVALID_CREDENTIALS;
    }
    if ("3D000".equals(state) || code == 1049) {
      return UNKNOWN_DATABASE;
    }
    if (e.getMessage() != null && e.getMessage().startsWith("No suitable driver")) {
      return INVALID_URL;
    }
    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
      if (cause instanceof UnknownHostException) {
        return INVALID_HOSTNAME;
      }
      if (cause instanceof SSLHandshakeException) {
        return UNTRUSTED_CERTIFICATE;
      }
    }
    return GENERIC;
  }

  /** "k=v;k=v" (spaces around pairs allowed) as driver properties. */
  static Properties parse(String properties) {
    Properties parsed = new Properties();
    if (properties != null) {
      for (String pair : properties.split(";")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          parsed.setProperty(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
      }
    }
    return parsed;
  }

  /** The client-credentials grant; additional parameters are name=value lines. Null without a token. */
  static String requestAccessToken(OAuthConfigurationData oauth, boolean includeScope, String additionalParams)
      throws IOException, InterruptedException {
    StringJoiner form = new StringJoiner("&");
    form.add("grant_type=client_credentials");
    form.add("client_id=" + encode(oauth.getClientId()));
    form.add("client_secret=" + encode(oauth.getClientSecret()));
    if (includeScope && oauth.getScope() != null) {
      form.add("scope=" + encode(oauth.getScope()));
    }
    if (additionalParams != null) {
      for (String line : additionalParams.split("\\R")) {
        int equals = line.indexOf('=');
        if (equals > 0) {
          form.add(encode(line.substring(0, equals).trim()) + "=" + encode(line.substring(equals + 1).trim()));
        }
      }
    }
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(java.net.URI.create(oauth.getTokenUrl()))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
        HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      return null;
    }
    JsonNode token = new ObjectMapper().readTree(response.body()).path("access_token");
    return token.isTextual() ? token.asText() : null;
  }

  private static String encode(String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }
}
