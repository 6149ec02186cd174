package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A host started for the test class, its content store in a new folder, and requests to its routes. */
public abstract class StartedHostTest {
  protected static final ObjectMapper JSON = new ObjectMapper();
  /** One free port for every host of the test JVM, as the templates (and the host's OIDC registration) read the stand-ins' URL settings once. */
  private static final int PORT = freePort();
  protected static Server server;
  protected static String base;

  @BeforeAll
  static void startHost() throws Exception {
    System.setProperty("content.folder", Files.createTempDirectory("content").toString());
    server = PlatformHost.start(PORT);
    base = "http://localhost:" + PlatformHost.port(server) + "/suite";
  }

  private static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      for (String key : List.of("google.translate.host", "google.vision.url", "google.nl.url", "azure.luis.url", "azure.cognitive.url",
          "aws.ml.url", "aws.ml.realtime.url", "salesforce.url", "oidc.oidc.tokenUri")) {
        System.setProperty(key, HostSettings.get(key).replace("localhost:8080", "localhost:" + socket.getLocalPort()));
      }
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @AfterAll
  static void stopHost() throws Exception {
    server.stop();
    System.clearProperty("content.folder");
  }

  /** Sends the request with a JSON content type. */
  protected static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return HttpClient.newHttpClient().send(request.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
  }

  /** POSTs the JSON body to the route under the suite. */
  protected static HttpResponse<String> postTo(String path, String body) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)));
  }

  /** The JSON of the request's answer, which must be a 200. */
  protected static JsonNode answer(HttpRequest.Builder request) throws Exception {
    HttpResponse<String> response = send(request);
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  /** The JSON of the 200 answer to the body POSTed to the route under the suite. */
  protected static JsonNode answer(String path, String body) throws Exception {
    return answer(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)));
  }
}
