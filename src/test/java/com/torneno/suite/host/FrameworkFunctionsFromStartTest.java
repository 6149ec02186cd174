package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The template framework's functions through POST /suite/functions/{name} of one started host. */
class FrameworkFunctionsFromStartTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static Server server;

  @BeforeAll
  static void start() throws Exception {
    server = PlatformHost.start(0);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static JsonNode call(String function, String arguments) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create("http://localhost:" + PlatformHost.port(server) + "/suite/functions/" + function))
        .POST(HttpRequest.BodyPublishers.ofString(arguments)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  private static List<String> ids(JsonNode templates) {
    List<String> ids = new ArrayList<>();
    templates.forEach(t -> ids.add(t.get("id").asText()));
    return ids;
  }

  @Test
  void latestRegisteredTemplatesHoldTheScannedOnes() throws Exception {
    List<String> ids = ids(call("connectedsystems_getLatestRegisteredTemplates", "[]"));
    assertTrue(ids.contains("system.http") && ids.contains("system.[jdbc]"), ids.toString());
  }

  @Test
  void templateInfoAndVersions() throws Exception {
    JsonNode info = call("connectedsystems_getTemplateInfo_talsatra_internal", "[\"system.http\"]");
    assertEquals("HTTP", info.get("displayName").asText());
    assertEquals(List.of("system.http"), ids(call("connectedsystems_getSortedConnectedSystemTemplateVersions", "[\"system.http\"]")));
  }

  @Test
  void connectedSystemDescriptorAndItsIntegrationTemplates() throws Exception {
    JsonNode descriptor = call("connectedsystems_getConnectedSystemConfigurationDescriptor", "[\"system.[jdbc]\"]");
    assertEquals("driverPluginKey", descriptor.at("/types/RootType/properties/0/key").asText());
    assertEquals(List.of("system.[jdbc].[SqlIntegrationReadTemplate]", "system.[jdbc].[SqlIntegrationWriteTemplate]"),
        ids(call("connectedsystems_getIntegrationTemplatesForConnectedSystem", "[\"system.[jdbc]\"]")));
  }

  @Test
  void pickerLogoIsServedUnderTheSuite() throws Exception {
    assertTrue(call("connectedsystems_getLogoForConnectedSystemPicker", "[\"system.http\"]").asText()
        .endsWith("/suite/rest/a/integrations/latest/connectedSystem/type/system.http/logo/picker"));
  }

  @Test
  void oauthDataWithANonHttpTokenUrlIsInvalid() throws Exception {
    JsonNode result = call("connectedsystems_validateOAuthData", "[{\"authUrl\":\"https://a.example/auth\",\"tokenUrl\":\"ftp://a.example\"}]");
    assertTrue(result.get("invalid").asBoolean());
    assertTrue(result.get("authUrl").isNull());
  }

  @Test
  void mergeDictionariesMergesNestedOnes() throws Exception {
    assertEquals(JSON.readTree("{\"a\":1,\"b\":{\"c\":2,\"d\":3}}"),
        call("connectedsystems_mergeDictionaries", "[{\"a\":1,\"b\":{\"c\":2}},{\"b\":{\"d\":3}}]"));
  }

  @Test
  void anUnparsableExpressionParameterIsInvalid() throws Exception {
    assertTrue(call("connectedsystems_hasInvalidExpressions_talsatra_internal",
        "[{\"@type\":\"OutboundIntegrationDefinition\",\"parameters\":{\"x\":{\"@type\":\"expression\",\"value\":\"1 +\"}}}]").asBoolean());
  }

  @Test
  void typeDisplayName() throws Exception {
    assertEquals("Number (Integer)", call("connectedsystems_getDisplayNameOfCstfType_talsatra_internal", "[{\"type\":\"INTEGER\"}]").asText());
  }

  @Test
  void writeIntegrationIsKnownByItsTemplate() throws Exception {
    assertTrue(call("connectedsystems_isWriteIntegration", "[\"system.[jdbc].[SqlIntegrationWriteTemplate]\"]").asBoolean());
  }
}
