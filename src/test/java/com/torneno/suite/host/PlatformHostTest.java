/*
 * Starts a platform host on port 0 so the system picks a free port, requests /suite/ and expects a
 * 200 answer containing up; the finally block stops the server even when an assertion fails.
 */
package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class PlatformHostTest {
  @Test
  void startsAndAnswersOnSuite() throws Exception {
    Server server = PlatformHost.start(0);
    try {
      HttpResponse<String> response = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create("http://localhost:" + PlatformHost.port(server) + "/suite/")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, response.statusCode());
      assertTrue(response.body().contains("up"));
    } finally {
      server.stop();
    }
  }
}
