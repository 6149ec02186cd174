package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpRequestResponseUtils;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Implements HTTP requests to the LUIS API to get app metadata in the case the user supplied "starter key"
 * credentials for the integration, and to get query results in the case the user supplied endpoint credentials.
 */
public class LuisClient implements AutoCloseable {
  private final CstfHttpClient client;
  /**
   * Sent as the "take" parameter. Only one request is made, so at most this many apps are listed.
   */
  private static final String PAGE_SIZE = "500";
  /**
   * All keys start empty, so validation reports every field as missing until setProperties is
   * called.
   */
  private LuisClientProperties properties = LuisClientProperties.builder().build();

  private static final String LUIS_URL = System.getProperty("azure.luis.url", "https://%s.api.cognitive.microsoft.com");
  private static final String LIST_APP_DATA_URI_FORMAT = LUIS_URL + "/luis/api/v2.0/apps";
  public static final String SPELL_CHECK_TEST_QUERY =
      System.getProperty("azure.cognitive.url", "https://api.cognitive.microsoft.com") + "/bing/v7.0/SpellCheck?text=test";
  private static final String QUERY_URI_FORMAT = LUIS_URL + "/luis/v2.0/apps/%s";

  // Request and response details collected for diagnostics of the last query.
  private Map<String, Object> requestTabDiagnostic;
  private Map<String, Object> responseTabDiagnostic;

  /**
   * Client constructor accepting a CstfHttpClient instance.
   * @param client http client
   */
  public LuisClient(CstfHttpClient client) {
    this.client = client;
    this.requestTabDiagnostic = new HashMap<>();
    this.responseTabDiagnostic = new HashMap<>();
  }

  /**
   * Setter for client properties.
   * @param properties client properties set by user
   */
  public void setProperties(LuisClientProperties properties) {
    this.properties = properties;
  }

  /**
   * Getter to retrieve properties of client.
   * @return properties
   */
  public LuisClientProperties getProperties() {
    return properties;
  }

  /**
   * Wraps up the entire process for getting app data list from LUIS API.
   * @throws IOException
   * @throws HttpException
   * @throws MissingFieldsException
   * @return List of luis apps as a list of maps
   */
  @VisibleForTesting
  public List<Map<String, Object>> getAppDataList() throws IOException, HttpException, MissingFieldsException {
    properties.validateCanListAppData();
    HttpGet request = new HttpGet(buildAppDataRequestUri());
    HttpResponse httpResponse = client.execute(request);
    // Only status 200 counts as success; any other status, including other 2xx codes, throws.
    if (httpResponse.getStatusLine().getStatusCode() == 200) {
      return getJsonResponseBodyAsMapList(httpResponse);
    } else {
      throw HttpException.create(httpResponse);
    }
  }

  /**
   * Parses the http response with expected json structure as a list of map of string key, any object values.
   * Jackson JSON library used to convert from the raw json (as an input stream) to the strongly typed data structure.
   * Can't be private to allow mocking in tests.
   * @param response luis api http response
   * @return A java generic type list of map of string keys and any object values
   * @throws IOException
   */
  @VisibleForTesting
  public List<Map<String, Object>> getJsonResponseBodyAsMapList(HttpResponse response)
      throws IOException {
    // Reads the entity stream directly, so the body must be a JSON array and can be read only
    // once.
    return new ObjectMapper().readValue(
        response.getEntity().getContent(),
        new TypeReference<List<Map<String, Object>>>(){});
  }

  /**
   * Parses the http response with expected json structure as a map of string key, any objects value.
   * Jackson JSON library used to convert from the raw json (as an input stream) to the strongly typed data structure.
   * @param response luis api http response
   * @return A java generic type map where the keys are strings and the values can be anything
   * @throws IOException
   */
  @VisibleForTesting
  public Map<String, Object> getJsonResponseBodyAsMap(HttpResponse response) throws IOException {
    return new ObjectMapper().readValue(
        response.getEntity().getContent(),
        new TypeReference<HashMap<String, Object>>(){});
  }

  /**
   * Parses the http response with expected json structure as a map of string key, any object values.
   * Jackson JSON library used to convert from the raw json to the strongly typed data structure.
   * @param jsonResponse luis api http response
   * @return A java generic type map where the keys are strings and the values can be anything
   * @throws IOException
   */
  @VisibleForTesting
  public Map<String, Object> getJsonResponseBodyAsMap(String jsonResponse) throws IOException {
    return new ObjectMapper().readValue(
        jsonResponse,
        new TypeReference<HashMap<String, Object>>(){});
  }

  /**
   * Wraps up the entire process for making a query to the LUIS API.
   * @param query the text to be queried
   * @param appId the app id in your LUIS account its associated with
   * @param returnAllIntents whether to return all intents in the query
   * @param useSpellCheck whether to use spell check input parameter
   * @param timezoneOffset the timezone offset for the location of the request
   * @param logQuery whether logging the query to luis
   * @throws IOException
   * @throws HttpException
   * @throws MissingFieldsException
   * @return maps deserialized to java from json response body
   */
  public Map<String, Object> queryLuis(
      String query,
      String appId,
      Boolean returnAllIntents,
      Boolean useSpellCheck,
      Integer timezoneOffset,
      Boolean logQuery) throws IOException, HttpException, MissingFieldsException {
    // Both maps are replaced on every query, so they describe only the latest call. This must
    // happen before buildQueryUrl, which writes into the request map.
    this.requestTabDiagnostic = new HashMap<>();
    // A LinkedHashMap keeps response entries in the order buildResponseTab produced them.
    this.responseTabDiagnostic = new LinkedHashMap<>();

    MissingFieldsException.MissingFieldsExceptionBuilder exceptionBuilder = MissingFieldsException.builder();
    // Throw missing fields exception if any required property is missing
    exceptionBuilder.addFields(properties.getMissingQueryFields(useSpellCheck));
    // Every check runs before throwing, so one exception lists all missing fields.
    if (query == null || query.isEmpty()) {
      exceptionBuilder.addFieldKey("q");
    }
    if (appId == null || appId.isEmpty()) {
      exceptionBuilder.addFieldKey("appId");
    }
    if (exceptionBuilder.getFieldKeys().size() > 0) {
      throw exceptionBuilder.build();
    }

    // Write URL and headers
    String url = buildQueryUrl(query, appId, returnAllIntents, useSpellCheck, timezoneOffset, logQuery);
    HttpGet request = new HttpGet(url);
    request.addHeader("Ocp-Apim-Subscription-Key", properties.getSubscriptionKey());
    this.requestTabDiagnostic.put("luisUrl", url);
    // Diagnostics hold a masked value; the real key goes only into the request header.
    this.requestTabDiagnostic.put("Ocp-Apim-Subscription-Key", "**********");
    this.requestTabDiagnostic.put("subRegion", properties.getSubscriptionKeyRegion());
    // A null flag counts as false, so the spell check header is sent only when it is explicitly
    // true.
    if (useSpellCheck != null && useSpellCheck) {
      this.requestTabDiagnostic.put("bing-spell-check-subscription-key", "**********");
      request.addHeader("bing-spell-check-subscription-key", properties.getSpellCheckKey());
    }

    // Query LUIS
    HttpResponse httpResponse = client.execute(request);
    // Response diagnostics
    String rawResponse = EntityUtils.toString(httpResponse.getEntity());
    // The body is read once into a string so it can serve both the diagnostics and the parsing
    // below.
    Map<String, Object> responseTabMap = HttpRequestResponseUtils.buildResponseTab(httpResponse, rawResponse);
    this.responseTabDiagnostic.putAll(responseTabMap);

    if (httpResponse.getStatusLine().getStatusCode() == 200) {
      return getJsonResponseBodyAsMap(rawResponse);
    } else {
      // The raw body is kept in the exception for error reporting.
      throw new HttpException(httpResponse.getStatusLine(), rawResponse);
    }
  }

  /**
   * Helper method for the connection tester to check the optional Spell Check key with a test query.
   * @throws IOException
   * @throws HttpException
   */
  public void trySpellCheckTestQuery() throws IOException, HttpException {
    HttpGet request = new HttpGet(SPELL_CHECK_TEST_QUERY);
    // This endpoint takes the spell check key under the same header name that LUIS queries use for
    // the endpoint key.
    request.setHeader("Ocp-Apim-Subscription-Key", properties.getSpellCheckKey());
    HttpResponse response = client.execute(request);
    if (response.getStatusLine().getStatusCode() != 200) {
      throw HttpException.create(response);
    }
  }

  /**
   * Builds the URL for a query request to the LUIS API.
   * @param query the text to be queried
   * @param appId the app id in your LUIS account its associated with
   * @param returnAllIntents whether to return all intents in the query
   * @param useSpellCheck whether to use spell check input parameter
   * @param timezoneOffset timezone offset
   * @param logQuery whether logging the query to luis
   * @return A url string that can be used to make a query request to the LUIS API.
   */
  @VisibleForTesting
  public String buildQueryUrl(
      String query,
      String appId,
      Boolean returnAllIntents,
      Boolean useSpellCheck,
      Integer timezoneOffset,
      Boolean logQuery) {
    // Region and appId are inserted into the path as given; only the query parameters below are
    // encoded by URIBuilder.
    String baseUrl = String.format(QUERY_URI_FORMAT, properties.getSubscriptionKeyRegion(), appId);
    // Calling this method directly also adds to the request diagnostics.
    this.requestTabDiagnostic.put("appId", appId);
    try {
      URIBuilder uriBuilder = new URIBuilder(baseUrl);
      setUriParameterAndAddToDiagnostic(uriBuilder, "q", query);

      // Null optional flags are left out of the URL entirely.
      if (properties.getUseStaging() != null) {
        setUriParameterAndAddToDiagnostic(uriBuilder, "staging",
            Boolean.toString(properties.getUseStaging()));
      }
      if (returnAllIntents != null) {
        setUriParameterAndAddToDiagnostic(uriBuilder, "verbose", Boolean.toString(returnAllIntents));
      }
      if (useSpellCheck != null) {
        setUriParameterAndAddToDiagnostic(uriBuilder, "spellCheck", Boolean.toString(useSpellCheck));
      }
      if (timezoneOffset != null) {
        setUriParameterAndAddToDiagnostic(uriBuilder, "timezoneOffset", Integer.toString(timezoneOffset));
      }
      // "log" is always sent; when the flag is null it is false.
      if (logQuery == null) {
        setUriParameterAndAddToDiagnostic(uriBuilder, "log", Boolean.FALSE.toString());
      } else {
        setUriParameterAndAddToDiagnostic(uriBuilder, "log", Boolean.toString(logQuery));
      }

      return uriBuilder.build().toString();
    } catch (URISyntaxException e) {
      // Wrapped unchecked so callers declare only IO, HTTP and missing-field errors.
      throw new RuntimeException(e);
    }
  }

  private void setUriParameterAndAddToDiagnostic(URIBuilder uriBuilder, String key, String value) {
    // setParameter replaces any earlier value for the same key.
    uriBuilder.setParameter(key, value);
    requestTabDiagnostic.put(key, value);
  }

  /**
   * Builds the URI for a get app data request to the LUIS API.
   * Consists of two parameters - take and subscription-key
   * @return uri
   */
  private URI buildAppDataRequestUri() {
    try {
      URIBuilder uriBuilder = new URIBuilder(String.format(LIST_APP_DATA_URI_FORMAT, properties.getStarterKeyRegion()));
      uriBuilder.setParameter("take", PAGE_SIZE);
      // The starter key goes in the query string rather than a header, so it is part of the
      // request URI.
      uriBuilder.setParameter("subscription-key", properties.getStarterKey());
      return uriBuilder.build();
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close()  {
    // This closes the wrapped HTTP client, after which the client cannot send further requests.
    client.close();
  }

  /**
   * Returns the live map, which is replaced on the next query.
   */
  public Map<String, Object> getRequestTabDiagnostic() {
    return this.requestTabDiagnostic;
  }

  public Map<String, Object> getResponseTabDiagnostic() {
    return this.responseTabDiagnostic;
  }
}
