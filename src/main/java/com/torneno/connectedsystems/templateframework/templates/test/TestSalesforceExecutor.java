/*
 * Sends a GET to the limits path of the configured org using the current call's access token and
 * proxy settings. execute builds the URL, adds a Bearer header only when a token is present, turns
 * a 401 into ExpiredTokenException and turns URI or I/O failures into one fixed integration error;
 * getJsonResponseBodyAsMap parses the body.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;

/**
 * Makes one GET to the limits URL of the org (setting salesforce.url) and returns the JSON body as the integration result.
 */
public class TestSalesforceExecutor {

  /**
   * Read once when the class loads, so changing the system property later has no effect on a
   * loaded class.
   */
  private static final String ORGANIZATION_URL = System.getProperty("salesforce.url", "https://na59.salesforce.com");

  private final ExecutionContext executionContext;

  public TestSalesforceExecutor(ExecutionContext executionContext) {
    this.executionContext = executionContext;
  }

  public IntegrationResponse execute() {
    // The base value is joined as is, so a salesforce.url ending in a slash yields a doubled slash
    // before services.
    String organizationLimitsUrl = ORGANIZATION_URL + "/services/data/v37.0/limits/";

    CstfHttpClient cstfHttpClient = new CstfHttpClient(executionContext.getProxyConfigurationData());

    try {
      // A malformed salesforce.url makes build() throw URISyntaxException, which ends in the
      // generic error response below.
      URIBuilder uriBuilder = new URIBuilder(organizationLimitsUrl);
      HttpRequestBase httpRequestBase = new HttpGet(uriBuilder.build());

      Optional<String> accessToken = executionContext.getAccessToken();

      // With no token the request goes out without an Authorization header.
      if (accessToken.isPresent()) {
        Header auth = new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken.get());
        httpRequestBase.setHeader(auth);
      }

      HttpResponse response = cstfHttpClient.execute(httpRequestBase);
      // Only status 401 is singled out; any other status, including other error codes, goes on to
      // body parsing.
      if (response.getStatusLine().getStatusCode() == 401) {
        throw new ExpiredTokenException();
      }

      Map<String, Object> jsonResponse = getJsonResponseBodyAsMap(response);

      return IntegrationResponse.forSuccess(jsonResponse).build();
    } catch (URISyntaxException | IOException e) {
      // The exception reaches only standard error; the caller receives the fixed title, message
      // and detail below, whatever the cause.
      e.printStackTrace();
      IntegrationError error = IntegrationError.builder()
              .title("Salesforce Integration Failed to make a call")
              .message("Salesforce integration failed to make a call for an unspecified reason")
              .detail("None")
              .build();
      return IntegrationResponse.forError(error).build();
    }
  }

  /**
   * The whole entity is parsed as one JSON object; a top-level array or non-JSON body makes
   * Jackson throw a subclass of IOException, which execute catches.
   */
  private Map<String, Object> getJsonResponseBodyAsMap(HttpResponse response) throws IOException {
    return new ObjectMapper().readValue(
            response.getEntity().getContent(),
            new TypeReference<HashMap<String,Object>>(){});
  }
}
