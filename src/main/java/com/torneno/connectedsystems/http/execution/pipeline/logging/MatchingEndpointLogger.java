/*
 * Maps endpoint strings to log keys: each configured regex is compiled once in the constructor,
 * and logMatches logs a prefixed key for every pattern found in the endpoint.
 */
package com.torneno.connectedsystems.http.execution.pipeline.logging;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MatchingEndpointLogger {

  /**
   * A matched key is appended to this prefix, so the key "orders" is logged as
   * "integration.execution.[system.http]urlBucket.orders".
   */
  static final String EXEC_ENDPOINT_MATCH = "integration.execution.[system.http]urlBucket.";
  private final Logger<String> logger;
  private final Map<Pattern, String> patternToKey;

  public MatchingEndpointLogger(Logger<String> logger, Map<String, String> endpointRegexToKey) {
    this.logger = logger;
    this.patternToKey = compilePatterns(endpointRegexToKey);
  }

  /**
   * Patterns are compiled case-insensitively and endpoints are lowercased, so matching ignores
   * case.
   */
  private Map<Pattern, String> compilePatterns(Map<String, String> matchPatternToKey) {
    return matchPatternToKey.entrySet().stream()
        .collect(Collectors.toMap(
            entry -> Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
            Map.Entry::getValue));
  }

  public void logMatches(String endpoint) {
    // A null endpoint throws here.
    String endpointLower = endpoint.toLowerCase();
    // find() matches anywhere in the endpoint, so "users" matches "/api/users/7". Each matching
    // pattern logs its own key.
    patternToKey.entrySet().stream()
        .filter(entry -> entry.getKey().matcher(endpointLower).find())
        .forEach(entry -> logger.log(EXEC_ENDPOINT_MATCH + entry.getValue()));
  }
}
