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
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal",
        filled(call("connectedsystems_getConnectedSystemConfigurationDescriptor", template), values));
    return post("/objects/connected-systems", Map.of("name", template, "integrationType", template,
        "sharedParameters", Map.of("configurationDescriptor", stored))).get("uuid").asText();
  }

  /** Runs the integration template with the given values through the serviceInvoker read function. */
  private static JsonNode read(String template, String connectedSystem, Map<String, Object> values) throws Exception {
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal",
        filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template), values));
    return call("connectedsystems_serviceInvoker_talsatra_internal", Map.of("uuid", "integration-1"), template, stored,
        connectedSystem, false, Map.of());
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
}
