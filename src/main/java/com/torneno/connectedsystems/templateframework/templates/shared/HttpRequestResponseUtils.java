package com.torneno.connectedsystems.templateframework.templates.shared;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public final class HttpRequestResponseUtils {

  /**
   * Key of the raw body in the response tab; a response header with exactly this name is
   * overwritten by the body.
   */
  public static final String RAW_RESPONSE = "rawResponse";

  private HttpRequestResponseUtils() {
  }

  /**
   * Build the corresponding response tab from raw HttpResponse object and json string response body
   * @param httpResponse HttpResponse object
   * @param rawResponse  json string response body
   * @return Map representation of the response tab
   */
  public static Map<String, Object> buildResponseTab(HttpResponse httpResponse,
      String rawResponse) {
    //Place the headers and raw body into the CS Forms response tab.
    Map<String, Object> map = new LinkedHashMap<>();
    // Headers go in first and the body last, so the tab lists headers in response order followed
    // by rawResponse.
    Map<String, String> headersMap = HttpRequestResponseUtils.getResponseHeadersAsMap(httpResponse);
    map.putAll(headersMap);
    map.put(RAW_RESPONSE, rawResponse);
    return map;
  }

  /**
   * Extracts headers and values from an HTTP response
   * @param httpResponse HttpResponse object
   * @return Map of header key value pairs
   */
  protected static Map<String, String> getResponseHeadersAsMap(
      HttpResponse httpResponse) {
    // A null header array yields an empty map instead of failing in Arrays.stream.
    if (httpResponse.getAllHeaders() == null) {
      return Collections.emptyMap();
    }
    Map<String, String> map = new LinkedHashMap<>();
    Arrays.stream(httpResponse.getAllHeaders()).forEach(header -> {
      //If the map did not previously contain an entry for this key add it, otherwise
      // append multiple response header values to the existing map entry
      String headerKey = header.getName();
      String headerValue = header.getValue();
      String headerValueInMap = map.get(headerKey);
      if (headerValueInMap == null) {
        map.put(headerKey, headerValue);
      } else {
        // Repeated names are joined in arrival order, e.g. two Set-Cookie headers a and b become
        // "a, b". Names are matched case-sensitively.
        map.put(headerKey, headerValueInMap + ", " + headerValue);
      }
    });

    return map;
  }

  /**
   * A helper function that converts a json object representation to a Map.
   *
   * @param jsonString json String
   * @return a map that has key as the json key and value as the json value
   * @throws IOException throws if cannot convert the json to a Map
   */
  public static Map<String, Object> convertResponseInJsonToMap(String jsonString)
      throws IOException {
    // The JSON must be a top-level object; malformed text or a top-level array makes Jackson throw
    // an IOException.
    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, Object> map = objectMapper
        .readValue(jsonString, new TypeReference<HashMap<String, Object>>() {
        });
    return map;
  }
}
