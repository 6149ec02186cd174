package com.torneno.connectedsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.suite.host.PlatformHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/** The object designer's save and read of a connected system, from the start. */
class ConnectedSystemObjectRouteTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  void savesThenReadsANewVersion() throws Exception {
    Server server = PlatformHost.start(0);
    try {
      String base = "http://localhost:" + PlatformHost.port(server) + "/suite/objects/connected-systems";
      String definition = "{\"name\":\"Orders\",\"integrationType\":\"system.http\","
          + "\"sharedParameters\":{\"baseUrl\":\"https://orders.example/api\",\"authType\":\"None\"}}";
      JsonNode saved = send(HttpRequest.newBuilder(URI.create(base)).POST(HttpRequest.BodyPublishers.ofString(definition)));
      String uuid = saved.get("uuid").asText();
      String again = "{\"id\":" + saved.get("id").asLong() + ",\"name\":\"Orders v2\",\"integrationType\":\"system.http\","
          + "\"sharedParameters\":{\"baseUrl\":\"https://orders.example/v2\",\"authType\":\"None\"}}";
      assertEquals(1, send(HttpRequest.newBuilder(URI.create(base)).POST(HttpRequest.BodyPublishers.ofString(again))).get("version").asInt());

      JsonNode read = send(HttpRequest.newBuilder(URI.create(base + "/" + uuid)).GET());
      assertEquals("Orders v2", read.get("name").asText());
      assertEquals("https://orders.example/v2", read.path("sharedParameters").path("baseUrl").asText());
      assertEquals(1, read.get("latestVersionNumber").asInt());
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
