/*
 * Runs the connected-system functions end to end against one host started for the whole class.
 * Each function is called through POST /suite/functions/{name} with a JSON array of arguments.
 * Setup saves one connected system under a random name, so the duplicate checks and definition
 * reads see a known object. The host starts with a short metrics period so the last test can find
 * a metrics row quickly. send is the only HTTP path: it fails the test on any status other than
 * 200 and returns the parsed body.
 */
package com.torneno.connectedsystems.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.suite.host.PlatformHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 003's functions through POST /suite/functions/{name}, and its metrics log, from one started host. */
class ConnectedSystemFunctionsFromStartTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String PERIOD = "monitoring.connectedSystemMetricsPeriodMs";
  /**
   * The random suffix keeps this name from clashing with connected systems saved earlier.
   */
  private static final String NAME = "Orders " + UUID.randomUUID();
  /**
   * Taken when the class loads. The metrics test accepts only rows stamped at or after this time,
   * so rows from earlier runs don't count.
   */
  private static final long STARTED = System.currentTimeMillis();
  private static Server server;
  private static String uuid;

  @BeforeAll
  static void start() throws Exception {
    // The property is set just before start and cleared right after, so it affects only this
    // host's startup.
    System.setProperty(PERIOD, "200");
    // Port 0 lets the host pick a free port, which is read back through PlatformHost.port.
    server = PlatformHost.start(0);
    System.clearProperty(PERIOD);
    uuid = send("objects/connected-systems", "{\"name\":\"" + NAME + "\",\"integrationType\":\"system.http\","
        + "\"sharedParameters\":{\"baseUrl\":\"https://orders.example/api\",\"authType\":\"None\"}}").get("uuid").asText();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static JsonNode send(String path, String body) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create("http://localhost:" + PlatformHost.port(server) + "/suite/" + path))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  private static JsonNode call(String function, String arguments) throws Exception {
    return send("functions/" + function, arguments);
  }

  @Test
  void duplicateNameIgnoresCase() throws Exception {
    // The function returns true when a name is free. The lower-case form of the saved name still
    // counts as taken, while the name plus " 2" is free.
    assertFalse(call("connected_system_checkDuplicateName", "[\"" + NAME.toLowerCase() + "\"]").asBoolean());
    assertTrue(call("connected_system_checkDuplicateName", "[\"" + NAME + " 2\"]").asBoolean());
  }

  @Test
  void defaultDefinitionTakesNameAndType() throws Exception {
    // The arguments are the name, then the integration type. The default definition sets authType
    // to None.
    JsonNode definition = call("defaultConnectedSystemDefinition_talsatra_internal", "[\"Billing\",\"system.http\"]");
    assertEquals("Billing", definition.get("name").asText());
    assertEquals("system.http", definition.get("integrationType").asText());
    assertEquals("None", definition.at("/sharedParameters/authType").asText());
  }

  @Test
  void definitionReadsTheSavedConnectedSystem() throws Exception {
    JsonNode definition = call("getconnectedsystemdefinition_talsatra_internal", "[\"" + uuid + "\"]");
    assertEquals(NAME, definition.get("name").asText());
    assertEquals("https://orders.example/api", definition.at("/sharedParameters/baseUrl").asText());
  }

  @Test
  void httpBasedIsTheHttpTemplate() throws Exception {
    assertTrue(call("connectedsystems_isIntegrationTypeHttpBased", "[\"system.http\"]").asBoolean());
    assertFalse(call("connectedsystems_isIntegrationTypeHttpBased", "[\"system.[jdbc]\"]").asBoolean());
  }

  @Test
  void uuidShowsForJdbc() throws Exception {
    assertTrue(call("connectedsystems_shouldShowUuid", "[\"system.[jdbc]\"]").asBoolean());
    assertFalse(call("connectedsystems_shouldShowUuid", "[\"system.http\"]").asBoolean());
  }

  @Test
  void customLogoOnlyForJdbc() throws Exception {
    assertTrue(call("connectedsystems_allowCustomLogo", "[\"system.[jdbc]\"]").asBoolean());
    assertFalse(call("connectedsystems_allowCustomLogo", "[\"system.http\"]").asBoolean());
  }

  @Test
  void metricsRowIsWrittenOnItsPeriod() throws Exception {
    // The log sits under the log.folder property, or under target/logs when that property is
    // unset.
    Path log = Path.of(System.getProperty("log.folder", "target/logs"), "metrics", "connected_systems.csv");
    // Polls up to 50 times, 100 ms apart, about five seconds in all, because rows appear only on
    // the metrics timer.
    for (int i = 0; i < 50; i++) {
      if (Files.exists(log)) {
        for (String line : Files.readAllLines(log)) {
          List<String> fields = List.of(line.split(","));
          // A row counts when its first field is all digits and no earlier than STARTED, and its
          // second field is at least 1. A header row fails the digit check.
          if (fields.get(0).matches("\\d+") && Long.parseLong(fields.get(0)) >= STARTED
              && Integer.parseInt(fields.get(1)) >= 1) {
            // String.split drops trailing empty fields, so a row whose last values are empty would
            // fall short of 22.
            assertEquals(22, fields.size(), line);
            return;
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no metrics row counting the saved connected system in " + log);
  }
}
