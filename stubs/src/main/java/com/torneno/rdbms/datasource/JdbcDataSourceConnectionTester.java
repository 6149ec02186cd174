// Stand-in for the platform: tests a data source's connection by opening it through DriverManager.
// It answers null on success, else the name of the error kind (invalid credentials, unknown
// database, invalid host name, invalid URL, OAuth access token not found, generic error). With
// OAuth client credentials it first asks the token URL for an access token and hands it to the
// driver in the given property.
package com.torneno.rdbms.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;

public class JdbcDataSourceConnectionTester implements DataSourceConnectionTester {

  @Override
  public String testConnection(String connectionUrl, String username, String password, String dbDisplayName, String properties) {
    Properties info = parse(properties);
    if (username != null) {
      info.setProperty("user", username);
    }
    if (password != null) {
      info.setProperty("password", password);
    }
    return connect(connectionUrl, info);
  }

  @Override
  public String testConnection(String connectionUrl, String dbDisplayName, String properties,
      OAuthConfigurationData oAuthConfigurationData, String accessTokenPropertyKey, boolean includeScope,
      String tokenRequestAdditionalParams) {
    String token;
    try {
      token = requestToken(oAuthConfigurationData, includeScope, tokenRequestAdditionalParams);
    } catch (Exception e) {
      token = null;
    }
    if (token == null) {
      return "OAUTH_ACCESS_TOKEN_NOT_FOUND_ERROR";
    }
    Properties info = parse(properties);
    info.setProperty(accessTokenPropertyKey, token);
    return connect(connectionUrl, info);
  }

  private static String connect(String connectionUrl, Properties info) {
    try (Connection connection = DriverManager.getConnection(connectionUrl, info)) {
      return connection.isValid(5) ? null : "GENERIC_ERROR";
    } catch (SQLException e) {
      return errorKind(e);
    }
  }

  private static String errorKind(SQLException e) {
    String state = e.getSQLState() == null ? "" : e.getSQLState();
    if (state.startsWith("28") || e.getErrorCode() == 1045) {
      return "INVALID_CREDENTIALS_ERROR";
    }
    if (state.equals("3D000") || e.getErrorCode() == 1049) {
      return "UNKNOWN_DATABASE_ERROR";
    }
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof UnknownHostException) {
        return "INVALID_HOSTNAME_ERROR";
      }
    }
    if (e.getMessage() != null && e.getMessage().startsWith("No suitable driver")) {
      return "INVALID_URL_ERROR";
    }
    return "GENERIC_ERROR";
  }

  /** The client-credentials grant; the additional parameters (a paragraph) are name=value lines. Null without a token. */
  public static String requestToken(OAuthConfigurationData oauth, boolean includeScope, String additionalParams)
      throws IOException, InterruptedException {
    StringBuilder form = new StringBuilder("grant_type=client_credentials")
        .append("&client_id=").append(encode(oauth.getClientId()))
        .append("&client_secret=").append(encode(oauth.getClientSecret()));
    if (includeScope && oauth.getScope() != null) {
      form.append("&scope=").append(encode(oauth.getScope()));
    }
    if (additionalParams != null) {
      for (String pair : additionalParams.split("\\R")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          form.append('&').append(encode(pair.substring(0, eq).trim())).append('=').append(encode(pair.substring(eq + 1).trim()));
        }
      }
    }
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(oauth.getTokenUrl())).timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
        HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() / 100 != 2) {
      return null;
    }
    JsonNode token = new ObjectMapper().readTree(response.body()).get("access_token");
    return token == null ? null : token.asText();
  }

  private static String encode(String s) {
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
  }

  /** "key=value;key=value" connection properties. */
  static Properties parse(String properties) {
    Properties info = new Properties();
    if (properties != null) {
      for (String pair : properties.split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          info.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
    }
    return info;
  }
}
