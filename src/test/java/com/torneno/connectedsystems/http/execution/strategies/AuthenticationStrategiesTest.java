package com.torneno.connectedsystems.http.execution.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.aws4auth.model.AWSSigV4AuthConfig;
import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.aws4auth.AwsSignatureV4ServiceWrapper;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.suite.cfg.ProxyConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Basic and AWS Signature V4 authentication of an HTTP integration request, seen by a local server. */
class AuthenticationStrategiesTest {
  private HttpServer server;
  private final Map<String, String> received = new ConcurrentHashMap<>();

  @BeforeEach
  void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestHeaders().forEach((name, values) -> received.put(name.toLowerCase(), values.get(0)));
      received.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
      byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private HttpRequest request(String path) {
    HttpRequest request = new HttpRequest(new CertificateSslContextFactory(), new ProxyConfiguration(), new FeatureToggles());
    request.setRequestBase(new HttpGet("http://localhost:" + server.getAddress().getPort() + path));
    return request;
  }

  @Test
  void awsSignatureV4SignsTheRequest() throws Exception {
    HttpRequest request = request("/items?b=2&a=1");
    AWSSigV4AuthConfig config = AWSSigV4AuthConfig.builder().accessKey("AKIDEXAMPLE").secretKey("secret")
        .region("eu-west-1").serviceName("execute-api").build();
    new AWS4AuthenticationStrategy(config, new AwsSignatureV4ServiceWrapper()).addAuthenticationToRequest(request);
    try (CloseableHttpResponse response = request.execute(10_000)) {
      assertEquals(200, response.getStatusLine().getStatusCode());
    }
    String authorization = received.get("authorization");
    assertTrue(authorization.startsWith("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/"), authorization);
    assertTrue(authorization.contains("/eu-west-1/execute-api/aws4_request"), authorization);
    assertTrue(authorization.matches(".*Signature=[0-9a-f]{64}$"), authorization);
    assertTrue(received.containsKey("x-amz-date"));
  }

  @Test
  void apiKeyIsSentAsHeaderOrAsQueryParameter() throws Exception {
    HttpRequest inHeader = request("/key");
    new APIKeyAuthenticationStrategy(APIConfiguration.builder().apiKeyName("X-Api-Key").apiKeyValue("k-123")
        .sendAsHeader(true).build(), null).addAuthenticationToRequest(inHeader);
    inHeader.execute(10_000).close();
    assertEquals("k-123", received.get("x-api-key"));

    HttpRequest inQuery = request("/key?page=2");
    new APIKeyAuthenticationStrategy(APIConfiguration.builder().apiKeyName("api_key").apiKeyValue("k 456")
        .sendAsHeader(false).build(), null).addAuthenticationToRequest(inQuery);
    inQuery.execute(10_000).close();
    assertTrue(received.get("query").contains("api_key=k+456") || received.get("query").contains("api_key=k%20456"),
        received.get("query"));
    assertTrue(received.get("query").contains("page=2"), received.get("query"));
  }

  @Test
  void closingTheResponseClosesTheConnectionsOfItsClient() throws Exception {
    HttpRequest request = request("/pooled");
    PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();
    request.setHttpClientBuilder(HttpClients.custom().setConnectionManager(connections));
    try (CloseableHttpResponse response = request.execute(10_000)) {
      EntityUtils.consume(response.getEntity());
    }
    assertEquals(0, connections.getTotalStats().getAvailable());
  }
}
