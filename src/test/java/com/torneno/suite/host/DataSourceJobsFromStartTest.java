/*
 * Runs JDBC and data-source connected systems through the framework's functions against local
 * PostgreSQL and MariaDB servers and paths on the started host. The JDBC test checks a connection,
 * saves a system, writes to a fresh table, reads it back, and drops the table over plain JDBC
 * afterwards. The data-source test walks each template's form: fetch the descriptor, choose
 * authType, fetch again for that auth type's fields, fill it, and test the connection. The last
 * test saves a PostgreSQL data source and queries it through /data-sources. It then saves a new
 * version aimed at a missing database and expects the next query to use it.
 */
package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.encryption.AesCipher;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** JDBC and data-source connected systems through the framework's functions and the platform's data sources, from the start. */
class DataSourceJobsFromStartTest extends TemplateJobsTestBase {
  private static final String DESCRIPTOR = "connectedsystems_getConnectedSystemConfigurationDescriptor";
  private static final String POSTGRES = "plugin.[DataSource].[PostgreSqlConnectedSystem]";

  /** The SQL integration's descriptor with the statements and the values (JSON) of the parameters they name. */
  private static JsonNode sql(String template, String cs, List<String> statements, Map<String, String> params) throws Exception {
    // The statements enter the state as PARAGRAPH values.
    JsonNode descriptor = filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template), Map.of("sqlStatementKey",
        statements.stream().map(s -> Map.of("#t", "PARAGRAPH", "#e", List.of(), "#v", s)).toList()));
    // Fetching again with sqlStatementKey named as the changed field gives a descriptor whose
    // paramLocalType holds the parameters the statements name.
    descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", template, descriptor, cs, List.of("sqlStatementKey"));
    ObjectNode paramState = (ObjectNode) call("connectedsystems_createInitialStateForLocalType_talsatra_internal", descriptor, "#/types/paramLocalType");
    // Each parameter's #v takes the given JSON text, so "7" is a number and "\"seventh\"" a
    // string.
    params.forEach((name, json) -> ((ObjectNode) paramState.at("/#v/" + name)).put("#v", json));
    ((ObjectNode) descriptor.at("/state/root/#v")).set("paramKey", paramState);
    // The parameter state is set as paramKey in the root state.
    return descriptor;
  }

  @ParameterizedTest
  @CsvSource({"postgresql, jdbc:postgresql://127.0.0.1:5432/test, postgres, ''",
      "mariadb, jdbc:mariadb://127.0.0.1:3306/test, root, Access denied for user 'root'"})
  void jdbcTestsItsConnectionThenWritesAndReads(String driver, String url, String user, String refused) throws Exception {
    // An empty refused value means success is expected. contains("") always holds, so the error
    // check only has force for MariaDB's "Access denied".
    JsonNode tested = testConnection("system.[jdbc]", null, Map.of("driverPluginKey", "com.torneno.plugins.jdbcdriver." + driver,
        "connectionUrl", url, "username", user, "password", "x"));
    assertEquals(refused.isEmpty(), tested.get("success").asBoolean(), tested.toString());
    assertTrue(tested.get("error").asText().contains(refused), tested.toString());

    // The system is saved with an empty password, the same one the cleanup connection uses.
    String cs = saveConnectedSystem("system.[jdbc]", Map.of("driverPluginKey", "com.torneno.plugins.jdbcdriver." + driver,
        "connectionUrl", url, "username", user, "password", ""));
    // A 12-hex-character random suffix gives each run its own table.
    String table = "ds_start_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    try {
      // The insert adds two rows, (7, 'seventh') and (8, 'second'), so statement 1's updateCount
      // is 2.
      JsonNode written = write("system.[jdbc].[SqlIntegrationWriteTemplate]", cs, sql("system.[jdbc].[SqlIntegrationWriteTemplate]", cs,
          List.of("CREATE TABLE IF NOT EXISTS " + table + " (id INT, name VARCHAR(40))",
              "INSERT INTO " + table + " (id, name) VALUES ({id}, {name}), ({id} + 1, 'second')"),
          Map.of("id", "7", "name", "\"seventh\"")));
      assertTrue(written.get("success").asBoolean(), written.toString());
      assertEquals(2, written.at("/result/sqlStatements/1/updateCount").asInt());
      // WHERE id >= 8 keeps only the row named 'second'.
      JsonNode rows = read("system.[jdbc].[SqlIntegrationReadTemplate]", cs, sql("system.[jdbc].[SqlIntegrationReadTemplate]", cs,
          List.of("SELECT name FROM " + table + " WHERE id >= {id} ORDER BY id"), Map.of("id", "8")));
      assertEquals(List.of(Map.of("name", "second")), JSON.convertValue(rows.at("/result/sqlStatements/0/resultSet"), List.class));
    } finally {
      // The drop runs in finally, so the table is removed even when an assertion fails.
      try (Connection connection = DriverManager.getConnection(url, user, ""); Statement statement = connection.createStatement()) {
        statement.execute("DROP TABLE IF EXISTS " + table);
      }
    }
  }

  /** Each data-source connected system's form, and its connection test answering success or the kind of failure. */
  @ParameterizedTest
  @CsvSource({"AuroraMySqlConnectedSystem, jdbc:mariadb://127.0.0.1:3306/test, root, , ''",
      "AuroraPostgreSqlConnectedSystem, jdbc:postgresql://127.0.0.1:5432/test, postgres, , ''",
      "MariaDbConnectedSystem, jdbc:mariadb://127.0.0.1:3306/test, nobody, , The user name or password is not valid.",
      "OracleConnectedSystem, jdbc:oracle:thin:@127.0.0.1:1521/XE, , wrong-secret, No access token was received from the token request endpoint.",
      "PostgreSqlConnectedSystem, jdbc:postgresql://127.0.0.1:5432/no_such_db, postgres, , The database named in the URL does not exist.",
      "SqlServerConnectedSystem, jdbc:sqlserver://127.0.0.1:1433;databaseName=test, , oauth-client-secret, The connection URL is not valid for this database."})
  void dataSourceTestsItsConnection(String key, String url, String user, String clientSecret, String error) throws Exception {
    // An empty CSV cell arrives as null and '' as an empty string. A null clientSecret selects
    // BASIC auth with a username; otherwise OAuth client credentials are used, with a token URL on
    // the host and a secret encrypted by AesCipher.
    String template = "plugin.[DataSource].[" + key + "]";
    JsonNode descriptor = call(DESCRIPTOR, template);
    assertEquals(key, descriptor.get("connectedSystemTemplateKey").asText());
    // Fetching the descriptor again with authType named as the changed field brings in that auth
    // type's fields.
    descriptor = call(DESCRIPTOR, template, filled(descriptor, Map.of("authType", clientSecret == null ? "BASIC" : "OAUTH_CLIENT_CREDENTIALS")),
        List.of("authType"));
    Map<String, Object> values = new HashMap<>(Map.of("connectionUrl", url));
    if (clientSecret == null) {
      values.put("username", user);
    } else {
      values.putAll(Map.of("tokenUrl", base + "/stand-ins/oauth/token", "clientId", "oauth-client-id", "clientSecret", AesCipher.encrypt(clientSecret)));
    }
    JsonNode tested = call("connectedsystems_testConnection_talsatra_internal", template, filled(descriptor, values));
    // An empty expected error means success, and the error text must then be empty too; otherwise
    // it must match exactly.
    assertEquals(error.isEmpty(), tested.get("success").asBoolean(), tested.toString());
    assertEquals(error, tested.get("error").asText());
  }

  @Test
  void savedDataSourceOpensThroughTheProviderUntilANewVersion() throws Exception {
    // The designer's encrypted text field gives the password as encrypted text
    Map<String, Object> password = Map.of("@type", "encryptedText", "value", AesCipher.encrypt("x"));
    // maxConnections is saved as 5 along with the encrypted password.
    String cs = saveConnectedSystem(POSTGRES, Map.of("connectionUrl", "jdbc:postgresql://127.0.0.1:5432/test", "username", "postgres",
        "password", password, "maxConnections", 5));
    // The listing of data sources must include the saved system's uuid.
    assertTrue(send(HttpRequest.newBuilder(URI.create(base + "/data-sources"))).body().contains("\"uuid\":\"" + cs + "\""));
    // The parameter 41 is bound to ?, so the query answers 41 + 1 = 42.
    assertEquals(42, post("/data-sources/" + cs, Map.of("sql", "SELECT ?::int + 1 AS n", "parameters", List.of(41))).at("/rows/0/n").asInt());

    // The object's numeric id is fetched so that the next save makes a new version of the same
    // object.
    long id = JSON.readTree(send(HttpRequest.newBuilder(URI.create(base + "/objects/connected-systems/" + cs))).body()).get("id").asLong();
    // The new version points at no_such_db, with every other value unchanged.
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", filled(call(DESCRIPTOR, POSTGRES),
        Map.of("connectionUrl", "jdbc:postgresql://127.0.0.1:5432/no_such_db", "username", "postgres", "password", password)));
    post("/objects/connected-systems", Map.of("id", id, "name", POSTGRES, "integrationType", POSTGRES,
        "sharedParameters", Map.of("configurationDescriptor", stored)));
    HttpResponse<String> reopened = send(HttpRequest.newBuilder(URI.create(base + "/data-sources/" + cs))
        .POST(HttpRequest.BodyPublishers.ofString("{\"sql\":\"SELECT 1\"}")));
    // A 502 whose body names no_such_db shows the provider opened the new version rather than
    // reusing the earlier connection.
    assertEquals(502, reopened.statusCode());
    assertTrue(reopened.body().contains("no_such_db"), reopened.body());
  }
}
