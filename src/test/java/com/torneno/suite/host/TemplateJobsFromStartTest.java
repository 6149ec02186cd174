package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Templates' jobs through the framework's functions (descriptor, test connection, serviceInvoker) of one started host. */
class TemplateJobsFromStartTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static Server server;
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    server = PlatformHost.start(0);
    base = "http://localhost:" + PlatformHost.port(server) + "/suite";
    System.setProperty("google.translate.host", base + "/stand-ins/google-translate");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static JsonNode post(String path, Object body) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  private static JsonNode call(String function, Object... arguments) throws Exception {
    return post("/functions/" + function, arguments);
  }

  /** The template's descriptor (UI form) with the given values set in its root state. */
  private static JsonNode filled(JsonNode descriptor, Map<String, Object> values) {
    ObjectNode root = (ObjectNode) descriptor.at("/state/root");
    root.putArray("#e");
    values.forEach((key, value) -> ((ObjectNode) root.at("/#v/" + key)).set("#v", JSON.valueToTree(value)));
    return descriptor;
  }

  /** Saves a connected system of the template with the given values; answers its uuid. */
  private static String saveConnectedSystem(String template, Map<String, Object> values) throws Exception {
    return saveConnectedSystem(template, call("connectedsystems_getConnectedSystemConfigurationDescriptor", template), values);
  }

  private static String saveConnectedSystem(String template, JsonNode descriptor, Map<String, Object> values) throws Exception {
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", filled(descriptor, values));
    return post("/objects/connected-systems", Map.of("name", template, "integrationType", template,
        "sharedParameters", Map.of("configurationDescriptor", stored))).get("uuid").asText();
  }

  /**
   * The integration's descriptor in stored form. A local type without properties is named a list of dictionaries, as the
   * platform stores it (an empty JSON array would reach the host as a list of Any Type).
   */
  private static JsonNode stored(JsonNode descriptor) throws Exception {
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", descriptor);
    stored.get("types").forEach(type -> {
      if (type.path("properties").isEmpty()) {
        ((ObjectNode) type).set("properties", JSON.valueToTree(Map.of("@type", "{http://www.talsatra.com/ae/types/2009}dictionary?list", "value", new Object[0])));
      }
    });
    return stored;
  }

  /** Runs the integration template with the given values through the serviceInvoker read function. */
  private static JsonNode read(String template, String connectedSystem, Map<String, Object> values) throws Exception {
    return read(template, connectedSystem, filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template), values));
  }

  /** Runs the integration template's descriptor through the serviceInvoker read function. */
  private static JsonNode read(String template, String connectedSystem, JsonNode descriptor) throws Exception {
    return call("connectedsystems_serviceInvoker_talsatra_internal", Map.of("uuid", "integration-1"), template,
        stored(descriptor), connectedSystem, false, Map.of());
  }

  /** Runs the integration template's descriptor through the serviceInvokerWrite reaction. */
  private static JsonNode write(String template, String connectedSystem, JsonNode descriptor) throws Exception {
    return post("/reactions/system.integration.serviceInvokerWrite",
        new Object[] {Map.of("uuid", "integration-2"), template, stored(descriptor), connectedSystem, false, Map.of()});
  }

  private static String serviceAccountKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    return JSON.writeValueAsString(Map.of("type", "service_account", "project_id", "p", "private_key_id", "k1",
        "private_key", pem, "client_email", "translator@p.iam.gserviceaccount.com", "client_id", "1",
        "token_uri", base + "/stand-ins/google-translate/token"));
  }

  @Test
  void googleTranslateTranslatesThroughTheServiceInvoker() throws Exception {
    String cs = saveConnectedSystem("plugin.[GoogleTranslate].[googleTranslate]", Map.of("serviceAccountKey", serviceAccountKey()));
    JsonNode result = read("plugin.[GoogleTranslate].[googleTranslate].[translate].READ", cs,
        Map.of("inputKey", "Hello, my friend!", "targetLanguage", "fr"));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("Bonjour, mon ami!", result.at("/result/translatedText").asText());
  }

  @Test
  void jdbcReadsFromPostgreSqlThroughTheServiceInvoker() throws Exception {
    String cs = saveConnectedSystem("system.[jdbc]", Map.of("driverPluginKey", "com.torneno.plugins.jdbcdriver.postgresql",
        "connectionUrl", "jdbc:postgresql://127.0.0.1:5432/test", "username", "postgres", "password", ""));
    JsonNode result = read("system.[jdbc].[SqlIntegrationReadTemplate]", cs,
        Map.of("sqlStatementKey", List.of(Map.of("#t", "PARAGRAPH", "#e", List.of(), "#v", "SELECT 1 + 1 AS two"))));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals(2, result.at("/result/sqlStatements/0/resultSet/0/two").asInt());
  }

  @Test
  void bluePrismExecutesAProcessThroughTheWriteReaction() throws Exception {
    String cs = saveConnectedSystem("plugin.[BluePrism].[bluePrismConnectedSystem]",
        Map.of("username", "bpuser", "password", "bppassword", "host", base + "/stand-ins/blueprism"));
    String template = "plugin.[BluePrism].[bluePrismConnectedSystem].[BluePrismExecuteProcessIntegration].WRITE";
    JsonNode descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", template);
    descriptor = filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template, descriptor, cs),
        Map.of("processKey", base + "/stand-ins/blueprism/ws/CountWords?wsdl"));
    descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", template, descriptor, cs, List.of("processKey"));
    JsonNode result = write(template, cs, filled(descriptor, Map.of("text", "one two three")));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("3", result.at("/result/words").asText());
  }

  @Test
  void salesforceRunsASoqlQueryThroughTheServiceInvoker() throws Exception {
    String template = "plugin.[Internal].[salesforceConnectedSystem]";
    ObjectNode descriptor = (ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", template);
    descriptor.put("connectedSystemTemplateKey", "SalesforceUsernamePasswordConnectedSystem");
    String cs = saveConnectedSystem(template, call("connectedsystems_getConnectedSystemConfigurationDescriptor", template, descriptor),
        Map.of("instanceURL", base + "/stand-ins/salesforce", "clientId", "sf-client-id", "clientSecret", "sf-client-secret",
            "instanceUsername", "ops@example.com", "instancePassword", "sf-password", "securityToken", "sf-token"));
    String soql = template + ".[ExecuteSOQLIntegrationTemplate].READ";
    JsonNode query = call("connectedsystems_getIntegrationConfigurationDescriptor", soql);
    query = filled(call("connectedsystems_getIntegrationConfigurationDescriptor", soql, query, cs), Map.of("customQueryMode", true));
    query = call("connectedsystems_getIntegrationConfigurationDescriptor", soql, query, cs, List.of("customQueryMode"));
    JsonNode result = read(soql, cs, filled(query, Map.of("customQuery", "SELECT Name FROM Account ORDER BY Name LIMIT 2")));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("Account 02", result.at("/result/records/1/Name").asText());
  }
}
