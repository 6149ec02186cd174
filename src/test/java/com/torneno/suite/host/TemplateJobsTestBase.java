package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.encryption.AesCipher;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;


/** The framework's functions (descriptor, save, test connection, serviceInvoker) that templates' jobs run through, on a started host. */
abstract class TemplateJobsTestBase extends StartedHostTest {
  static JsonNode post(String path, Object body) throws Exception {
    return answer(path, JSON.writeValueAsString(body));
  }

  static JsonNode call(String function, Object... arguments) throws Exception {
    return post("/functions/" + function, arguments);
  }

  /** The template's descriptor (UI form) with the given values set in its root state. */
  static JsonNode filled(JsonNode descriptor, Map<String, Object> values) {
    ObjectNode root = (ObjectNode) descriptor.at("/state/root");
    root.putArray("#e");
    values.forEach((key, value) -> ((ObjectNode) root.at("/#v/" + key)).set("#v", JSON.valueToTree(value)));
    return descriptor;
  }

  /** Saves a connected system of the template with the given values; answers its uuid. */
  static String saveConnectedSystem(String template, Map<String, Object> values) throws Exception {
    return saveConnectedSystem(template, call("connectedsystems_getConnectedSystemConfigurationDescriptor", template), values);
  }

  static String saveConnectedSystem(String template, JsonNode descriptor, Map<String, Object> values) throws Exception {
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", filled(descriptor, values));
    return post("/objects/connected-systems", Map.of("name", template, "integrationType", template,
        "sharedParameters", Map.of("configurationDescriptor", stored))).get("uuid").asText();
  }

  /**
   * The integration's descriptor in stored form. A local type without properties is named a list of dictionaries, as the
   * platform stores it (an empty JSON array would reach the host as a list of Any Type).
   */
  static JsonNode stored(JsonNode descriptor) throws Exception {
    JsonNode stored = call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", descriptor);
    stored.get("types").forEach(type -> {
      if (type.path("properties").isEmpty()) {
        ((ObjectNode) type).set("properties", JSON.valueToTree(Map.of("@type", "{http://www.talsatra.com/ae/types/2009}dictionary?list", "value", new Object[0])));
      }
    });
    return stored;
  }

  /** Runs the integration template with the given values through the serviceInvoker read function. */
  static JsonNode read(String template, String connectedSystem, Map<String, Object> values) throws Exception {
    return read(template, connectedSystem, filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template), values));
  }

  /** Runs the integration template's descriptor through the serviceInvoker read function. */
  static JsonNode read(String template, String connectedSystem, JsonNode descriptor) throws Exception {
    return call("connectedsystems_serviceInvoker_talsatra_internal", Map.of("uuid", "integration-1"), template,
        stored(descriptor), connectedSystem, false, Map.of());
  }

  /** Runs the integration template's descriptor through the serviceInvokerWrite reaction. */
  static JsonNode write(String template, String connectedSystem, JsonNode descriptor) throws Exception {
    return post("/reactions/system.integration.serviceInvokerWrite",
        new Object[] {Map.of("uuid", "integration-2"), template, stored(descriptor), connectedSystem, false, Map.of()});
  }

  static String serviceAccountKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    return JSON.writeValueAsString(Map.of("type", "service_account", "project_id", "p", "private_key_id", "k1",
        "private_key", pem, "client_email", "translator@p.iam.gserviceaccount.com", "client_id", "1",
        "token_uri", base + "/stand-ins/google-translate/token"));
  }

  /**
   * Tests the connection of the designer's form: the descriptor of the chosen connected system template (key; null for the
   * first) filled with the values, those of encrypted-text fields encrypted with the host's key, as the designer's field
   * hands them on (the framework decrypts them).
   */
  static JsonNode testConnection(String template, String key, Map<String, Object> values) throws Exception {
    if (key == null) {
      key = call("connectedsystems_getConnectedSystemTemplatesForConnectedSystem", template).at("/0/key").asText();
    }
    ObjectNode descriptor = (ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", template);
    descriptor.put("connectedSystemTemplateKey", key);
    descriptor = ((ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", template, descriptor))
        .put("connectedSystemTemplateKey", key);
    Map<String, Object> designed = new HashMap<>(values);
    descriptor.at("/state/root/#v").fields().forEachRemaining(state -> {
      if ("ENCRYPTED".equals(state.getValue().path("#t").asText())) {
        designed.computeIfPresent(state.getKey(), (k, plain) -> AesCipher.encrypt((String) plain));
      }
    });
    return call("connectedsystems_testConnection_talsatra_internal", template, filled(descriptor, designed));
  }

  /** The integration's descriptor for the connected system, refreshed after each value set in turn, as the designer does. */
  static JsonNode designed(String integration, String connectedSystem, Object... keysAndValues) throws Exception {
    JsonNode descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", integration);
    descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", integration, descriptor, connectedSystem);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", integration,
          filled(descriptor, Map.of(key, keysAndValues[i + 1])), connectedSystem, new String[] {key});
    }
    return descriptor;
  }
}
