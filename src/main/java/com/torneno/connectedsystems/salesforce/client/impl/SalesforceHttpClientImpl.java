/*
 * Calls the Salesforce REST API over a shared Apache HttpClient to describe objects and fields and
 * to run SOQL queries, reading the JSON replies with Jackson. Each public call builds a
 * RoutedHttpRequest through requestBuilder and sends it through
 * executeAndLogWithExceptionHandling. That path attaches the route and correlation id, maps
 * timeouts to SalesforceNoResponseException and applies a status handler before the body is read.
 * Building an authenticated request asks the inner builder's Config for a bearer token. On first
 * use this triggers a password-grant token request, and the result is cached in accessToken for
 * every later request of this instance.
 */
package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.connectedsystems.salesforce.SalesforceConfiguration;
import com.torneno.connectedsystems.salesforce.client.SalesforceHttpClient;
import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandler;
import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandlerFactory;
import com.torneno.connectedsystems.salesforce.client.entities.GetFieldsResponse;
import com.torneno.connectedsystems.salesforce.client.entities.GetSObjectsResponse;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectMetadata;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.client.exceptions.SalesforceNoResponseException;
import com.torneno.connectedsystems.salesforce.client.routing.Route;
import com.torneno.connectedsystems.salesforce.client.routing.RoutedHttpRequest;
import com.torneno.connectedsystems.salesforce.client.routing.RoutedHttpRequestBuilder;
import com.torneno.core.expr.portable.string.Strings;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class SalesforceHttpClientImpl implements SalesforceHttpClient {
  private static final Logger LOG = Logger.getLogger(SalesforceHttpClientImpl.class);
  /**
   * Relative prefix, pinned to API version 55.0, put before every data-API route template here;
   * the token route uses its own path, which begins with a slash.
   */
  public static final String BASE_RELATIVE_URL = "services/data/v55.0/";
  public static final String CONNECTION_TIMEOUT_ERROR_MESSAGE = "Connection timed out with salesforce client.";

  /**
   * Filled lazily by getAccessToken on the first authenticated build and never cleared in this
   * class, so every later request from this instance reuses the same token.
   */
  private String accessToken;
  private final SalesforceConfiguration salesforceConfig;
  private final CloseableHttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final String correlationId;
  private final SalesforceHttpResponseErrorHandlerFactory errorResponseHandlerFactory;

  public SalesforceHttpClientImpl(SalesforceConfiguration salesforceConfiguration, CloseableHttpClient httpClient, String correlationId, SalesforceHttpResponseErrorHandlerFactory salesforceHttpResponseErrorHandlerFactory) {
    salesforceConfig = salesforceConfiguration;
    objectMapper = new ObjectMapper();
    // Lets the response entity classes ignore JSON properties they do not declare, instead of
    // failing the whole read when Salesforce returns extra fields.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    this.httpClient = httpClient;
    this.correlationId = correlationId;
    errorResponseHandlerFactory = salesforceHttpResponseErrorHandlerFactory;
  }

  @Override
  public List<SObjectField> getFields(String sObjectType)
      throws AuthenticationFailureException, IOException {
    // The route declares sobject as a path parameter, and the request then supplies sObjectType as
    // its value for the describe call.
    Route route = Route.builder(BASE_RELATIVE_URL + "sobjects/{sobject}/describe/")
        .withPathParameters("sobject")
        .build();
    RoutedHttpRequest request = requestBuilder().get()
        .withRoute(route)
        .withRouteParameterValue("sobject", sObjectType)
        .build();

    HttpResponse response = executeAndLogWithExceptionHandling(
        request,
        errorResponseHandlerFactory.getDefaultHandler("Error while trying to get fields")
    );
    GetFieldsResponse fieldsResponse =
        objectMapper.readValue(
            response.getEntity().getContent(), GetFieldsResponse.class);
    return fieldsResponse.getFields();
  }

  @Override
  public ExecuteSoqlQueryResponse executeSoqlQuery(String soqlQuery) throws IOException,
      AuthenticationFailureException {
    // Built on each call: q is declared as a query-string parameter and receives the raw SOQL
    // text, so turning it into URL form is left to the request builder.
    final Route SOQL_QUERY_ROUTE = Route.builder(BASE_RELATIVE_URL + "query/")
        .withQueryStringParameters("q").build();
    HttpResponse response =
        executeAndLogWithExceptionHandling(
            this.requestBuilder().get().withRoute(
                SOQL_QUERY_ROUTE
            ).withRouteParameterValue("q", soqlQuery).build(),
            errorResponseHandlerFactory.getDefaultHandler("Error while trying to execute Soql Query")
        );
    return readJsonResponse(response, ExecuteSoqlQueryResponse.class);
  }

  @Override
  public List<SObjectMetadata> getSObjectMetadata()
          throws AuthenticationFailureException, IOException {
    RoutedHttpRequest request = requestBuilder().get()
            .withRoute(Route.builder(BASE_RELATIVE_URL + "sobjects/").build()).build();
    HttpResponse response = executeAndLogWithExceptionHandling(
        request,
        errorResponseHandlerFactory.getDefaultHandler("Error while trying to get sobjects")
    );
    GetSObjectsResponse sObjectsResponse =
            objectMapper.readValue(
                    response.getEntity().getContent(), GetSObjectsResponse.class);
    return sObjectsResponse.getSobjects();
  }

  @Override
  public void close() {
    try {
      httpClient.close();
    } catch (IOException e) {
      // An IOException while closing is rethrown unchecked, so close declares no checked
      // exception.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getCorrelationId() {
    return correlationId;
  }

  private <TResponse> TResponse readJsonResponse(
      HttpResponse response, Class<TResponse> targetClass) throws IOException {
    // Try-with-resources closes the content stream even when Jackson fails to parse it; the entity
    // is consumed only after a successful read.
    try (InputStream contentStream = response.getEntity().getContent()) {
      TResponse responseModel = objectMapper.readValue(contentStream, targetClass);
      EntityUtils.consume(response.getEntity());
      return responseModel;
    }
  }

  /**
   * Shared send path for every request: it runs the request, lets the handler throw on
   * unacceptable statuses and otherwise returns the response, so callers only read bodies the
   * handler accepted.
   */
  private HttpResponse executeAndLogWithExceptionHandling(
      RoutedHttpRequest request,
      SalesforceHttpResponseErrorHandler handler
  ) throws IOException {
    try {
      final HttpResponse response = executeAndLog(request);
      handler.handle(response);
      return response;
    } catch (ConnectTimeoutException | SocketTimeoutException | NoHttpResponseException e) {
      throw new SalesforceNoResponseException(CONNECTION_TIMEOUT_ERROR_MESSAGE, e);
    }
  }

  private HttpResponse executeAndLog(RoutedHttpRequest request) throws IOException {
    // A fresh context per request carries the route and the correlation id as attributes, so the
    // interceptors and handlers of the supplied HttpClient can see them.
    final BasicHttpContext basicHttpContext = new BasicHttpContext();
    basicHttpContext.setAttribute("route", request.getRoute());
    basicHttpContext.setAttribute("correlationId", correlationId);
    return httpClient.execute(request, basicHttpContext);
  }

  /**
   * Returns the cached token, or requests one and stores it; a failed request throws before the
   * assignment and leaves the field null, so the next authenticated build tries again.
   */
  private String getAccessToken() throws AuthenticationFailureException {
    if (accessToken != null) {
      return accessToken;
    }
    accessToken = this.requestAccessToken();
    return accessToken;
  }

  private String requestAccessToken() throws AuthenticationFailureException {
    HttpResponse resp;
    // Password grant: the credentials go as a form-encoded body, not in the URL, with the security
    // token appended to the password. authenticated(false) keeps this build from asking Config for
    // a bearer token, which would re-enter getAccessToken while nothing is cached.
    RoutedHttpRequest request = this.requestBuilder().post().withRoute(
        Route.builder("/services/oauth2/token").build()
    )
        .authenticated(false)
        .build();
    request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
        new BasicNameValuePair("grant_type", "password"),
        new BasicNameValuePair("client_id", salesforceConfig.clientId),
        new BasicNameValuePair("client_secret", salesforceConfig.clientSecret),
        new BasicNameValuePair("username", salesforceConfig.username),
        new BasicNameValuePair("password", salesforceConfig.password + salesforceConfig.securityToken)),
        StandardCharsets.UTF_8));
    request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

    try {
      // Only 5xx responses reach the default handler, which then throws
      // SalesforceNoResponseException. A 400 or 401 is left unchecked so its body can be read: a
      // body holding error_description but no access_token falls to the empty-token check and
      // raises AuthenticationFailureException with that description.
      final SalesforceHttpResponseErrorHandler handler = errorResponseHandlerFactory.getServerErrorForceHandler(
        errorResponseHandlerFactory.getDefaultHandler("There was an error connecting to Salesforce while fetching access token")
      );
      resp = executeAndLogWithExceptionHandling(request, handler);

      HttpEntity responseBody = resp.getEntity();

      @SuppressWarnings(value = "unchecked")
      Map<String, String> responseBodyMap =
          objectMapper.readValue(responseBody.getContent(), Map.class);

      // The map is raw, so an access_token value that is not a string fails the cast here and ends
      // up wrapped by the final catch as an AuthenticationFailureException.
      String access_token = responseBodyMap.get("access_token");

      if (Strings.isNullOrEmpty(access_token)) {
        // This exception is caught by the final catch below and becomes the cause of a new
        // AuthenticationFailureException.
        throw new AuthenticationFailureException(responseBodyMap.get("error_description"));
      }
      return access_token;
    } catch (SalesforceNoResponseException e) {
      throw e;
    }
    catch (IOException e) {
      throw new RuntimeException("There was an error connecting to Salesforce while fetching access token", e);
    }
    catch (Exception e) {
      throw new AuthenticationFailureException(e);
    }
  }

  /**
   * Builds a new map on each call, holding the given query and fixed settings for CSV output,
   * comma delimiters and CRLF line endings.
   */
  private Map<String, String> getQueryJobParamMap(String query) {
    Map<String, String> jobInfo = new HashMap<>();
    jobInfo.put("operation", "query");
    jobInfo.put("query", query);
    jobInfo.put("contentType", "CSV");
    jobInfo.put("columnDelimiter", "COMMA");
    jobInfo.put("lineEnding", "CRLF");
    return jobInfo;
  }

  /**
   * Every builder starts authenticated, so its build fetches a bearer token through Config unless
   * the caller turns that off, as the token request does.
   */
  private RoutedHttpRequestBuilder requestBuilder() {
    return new MyRoutedHttpRequestBuilder().authenticated();
  }

  /**
   * An inner, non-static class, so its Config reads the enclosing instance's token cache, mapper
   * and configured instance URL.
   */
  private class MyRoutedHttpRequestBuilder extends RoutedHttpRequestBuilder {
    @Override
    public RoutedHttpRequest build() throws AuthenticationFailureException {
      RoutedHttpRequest request = super.build();
      // Added after super.build so every request carries JSON Accept and Content-Type headers; the
      // token POST then replaces its Content-Type with the form's.
      request.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
      request.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
      return request;
    }

    @Override
    protected Config getConfiguration() {
      return new Config() {
        @Override
        public String getBearerToken() throws AuthenticationFailureException {
          return SalesforceHttpClientImpl.this.getAccessToken();
        }

        @Override
        public ObjectMapper getObjectMapper() {
          return SalesforceHttpClientImpl.this.objectMapper;
        }

        @Override
        public URL getBaseUrl() {
          return SalesforceHttpClientImpl.this.salesforceConfig.instanceUrl;
        }
      };
    }
  }
}
