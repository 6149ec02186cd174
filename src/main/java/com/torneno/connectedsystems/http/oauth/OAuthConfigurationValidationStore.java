/*
 * Keeps in-memory maps for test OAuth authorizations. A configuration is saved under a freshly
 * generated state ID. The callback handler looks it up by that ID and later saves the token
 * response under the same ID for the initiator to read. Both maps are ConcurrentHashMap instances,
 * which allow concurrent puts and gets.
 */
package com.torneno.connectedsystems.http.oauth;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthConfigurationValidationStore implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Separates test states from the connected system UUIDs used as state elsewhere. A UUID string
   * holds only hex digits and hyphens, so it can never start with "v-".
   */
  private static final String STATE_PREFIX = "v-";

  /**
   * The state must be non-null; OAuthAuthzResponseHandler checks for null before calling this.
   */
  public static boolean isTestAuth(String state) {
    return state.startsWith(STATE_PREFIX);
  }

  private static String getNewTestId() {
    // Produces "v-" followed by the 36-character UUID string.
    return STATE_PREFIX + UUID.randomUUID().toString();
  }

  private final Map<String, OAuthConfiguration> testConfigurations;
  private final Map<String, OAuthTokenResponse> testResponses;

  public OAuthConfigurationValidationStore() {
    this.testConfigurations = new ConcurrentHashMap<>();
    this.testResponses = new ConcurrentHashMap<>();
  }

  public String saveTestConfig(OAuthConfiguration oAuthConfiguration) {
    String testId = getNewTestId();
    testConfigurations.put(testId, oAuthConfiguration);
    return testId;
  }

  public Optional<OAuthConfiguration> getTestConfig(String testId) {
    return Optional.ofNullable(testConfigurations.get(testId));
  }

  public void saveTestResponse(String testId, OAuthTokenResponse oAuthTokenResponse) {
    // Replaces any earlier response for the same ID. ConcurrentHashMap rejects null keys and
    // values, so a null ID or response throws NullPointerException.
    testResponses.put(testId, oAuthTokenResponse);
  }

  public Optional<OAuthTokenResponse> getTestResponse(String testId) {
    return Optional.ofNullable(testResponses.get(testId));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    OAuthConfigurationValidationStore that = (OAuthConfigurationValidationStore) o;
    return testConfigurations.equals(that.testConfigurations)
        && testResponses.equals(that.testResponses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(testConfigurations, testResponses);
  }
}
