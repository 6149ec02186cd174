package com.torneno.connectedsystems.http.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.http.exception.HttpStatusCodeException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpErrorInfoProviderAggregate;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpGenericExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpStatusCodeExceptionErrorInfoProvider;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ProxyConfiguration;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A 404 and a 500 answer become the integration errors the designer shows. */
class HttpErrorMappingTest {
  private HttpServer server;
  private final ServiceContextProvider contextProvider = new ServiceContextProvider();
  private final HttpErrorInfoProviderAggregate errorInfoProvider = new HttpErrorInfoProviderAggregate(
      ImmutableMap.of(HttpStatusCodeException.class, new HttpStatusCodeExceptionErrorInfoProvider(contextProvider)),
      new HttpGenericExceptionErrorInfoProvider(contextProvider));

  @BeforeEach
  void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/status/", exchange -> {
      int status = Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length()));
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private HttpErrorInfo errorFor(int status) throws Exception {
    String url = "http://localhost:" + server.getAddress().getPort() + "/status/" + status + "?token=abc";
    HttpRequest request = new HttpRequest(new CertificateSslContextFactory(), new ProxyConfiguration(), new FeatureToggles());
    request.setRequestBase(new HttpGet(url));
    try (CloseableHttpResponse response = request.execute(10_000)) {
      HttpStatusCodeException e = assertThrows(HttpStatusCodeException.class, () ->
          HttpStatusCodeExceptionHelper.throwHttpErrorException(request, response, "GET", status, ""));
      return errorInfoProvider.getHttpErrorInfo(url, e);
    }
  }

  @Test
  void notFoundMapsToTheHttp404Error() throws Exception {
    HttpErrorInfo error = errorFor(404);
    assertEquals("http404", error.getErrorCode());
    assertEquals("Not found", error.getErrorTitle());
  }

  @Test
  void serverErrorMapsToTheHttp5xxErrorWithoutTheQuery() throws Exception {
    HttpErrorInfo error = errorFor(500);
    assertEquals("http5xx", error.getErrorCode());
    assertTrue(error.getErrorMessage().contains("/status/500"), error.getErrorMessage());
    assertTrue(!error.getErrorMessage().contains("token=abc"), error.getErrorMessage());
  }
}
