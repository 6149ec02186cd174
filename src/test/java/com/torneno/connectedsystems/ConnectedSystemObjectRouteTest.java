/*
 * Drives the connected-systems object route on a started host. It saves a new connected system,
 * saves it again under its id with a new name and base URL, then reads it by uuid and checks that
 * the latest version comes back.
 */
package com.torneno.connectedsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.torneno.suite.host.StartedHostTest;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

/** The object designer's save and read of a connected system, from the start. */
class ConnectedSystemObjectRouteTest extends StartedHostTest {
  @Test
  void savesThenReadsANewVersion() throws Exception {
    String objects = base + "/objects/connected-systems";
    String definition = "{\"name\":\"Orders\",\"integrationType\":\"system.http\","
        + "\"sharedParameters\":{\"baseUrl\":\"https://orders.example/api\",\"authType\":\"None\"}}";
    JsonNode saved = answer("/objects/connected-systems", definition);
    String uuid = saved.get("uuid").asText();
    // Sending the id from the first save makes this a new version of the same object, and the test
    // expects that version to be numbered 1.
    String again = "{\"id\":" + saved.get("id").asLong() + ",\"name\":\"Orders v2\",\"integrationType\":\"system.http\","
        + "\"sharedParameters\":{\"baseUrl\":\"https://orders.example/v2\",\"authType\":\"None\"}}";
    assertEquals(1, answer("/objects/connected-systems", again).get("version").asInt());

    // Reading by uuid returns the newest version's fields, and latestVersionNumber matches the
    // version that the second save reported.
    JsonNode read = answer(HttpRequest.newBuilder(URI.create(objects + "/" + uuid)).GET());
    assertEquals("Orders v2", read.get("name").asText());
    assertEquals("https://orders.example/v2", read.path("sharedParameters").path("baseUrl").asText());
    assertEquals(1, read.get("latestVersionNumber").asInt());
  }
}
