package com.torneno.connectedsystems.v1.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.suite.host.PlatformHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * A PostgreSQL data-source connected system saved through the object route with the descriptor the
 * framework gives (plus a staging field) in stored form, then PATCHed through /suite/api/v1.
 */
class ConnectedSystemUpdateFromStartTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  void patchesMaxConnectionsAndStagingOfASavedDataSource() throws Exception {
    Server server = PlatformHost.start(0);
    try {
      String suite = "http://localhost:" + PlatformHost.port(server) + "/suite";
      ObjectNode descriptor = (ObjectNode) send(HttpRequest.newBuilder(URI.create(suite + "/functions/connectedsystems_getConnectedSystemConfigurationDescriptor"))
          .POST(HttpRequest.BodyPublishers.ofString("[\"plugin.[DataSource].[PostgreSqlConnectedSystem]\"]")));
      ((ArrayNode) descriptor.at("/types/RootType/properties"))
          .add(JSON.readTree("{\"key\":\"staging\",\"type\":\"BOOLEAN\",\"isImportCustomizable\":true}"));
      ((ObjectNode) descriptor.at("/state/root/#v")).set("staging", JSON.readTree("{\"#t\":\"BOOLEAN\",\"#e\":[],\"#v\":false}"));
      JsonNode stored = send(HttpRequest.newBuilder(URI.create(suite + "/functions/connectedsystems_convertFromUIFormToStoredForm_talsatra_internal"))
          .POST(HttpRequest.BodyPublishers.ofString("[" + descriptor + "]")));
      String definition = "{\"name\":\"Orders database\",\"integrationType\":\"plugin.[DataSource].[PostgreSqlConnectedSystem]\","
          + "\"sharedParameters\":{\"configurationDescriptor\":" + stored + "}}";
      String uuid = send(HttpRequest.newBuilder(URI.create(suite + "/objects/connected-systems"))
          .POST(HttpRequest.BodyPublishers.ofString(definition))).get("uuid").asText();

      assertEquals("Success", send(HttpRequest.newBuilder(URI.create(suite + "/api/v1/connected-systems/" + uuid))
          .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"maxConnections\":25,\"staging\":true}"))).get("message").asText());

      JsonNode state = send(HttpRequest.newBuilder(URI.create(suite + "/objects/connected-systems/" + uuid)).GET())
          .at("/sharedParameters/configurationDescriptor/state");
      assertEquals(25, state.get("maxConnections").asInt());
      assertEquals(true, state.get("staging").asBoolean());
    } finally {
      server.stop();
    }
  }

  private static JsonNode send(HttpRequest.Builder request) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(request.header("Content-Type", "application/json").build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }
}
