/*
 * Represents one OAuth callback audit record with eight final fields, built through the nested
 * AuditBuilder because the constructor is package-private. getElements renders the fields as
 * strings in a fixed order, and equals compares those lists. toString joins the same values with
 * commas, and hashCode combines the raw fields in that same order.
 */
package com.torneno.connectedsystems.http.audit;

import java.util.Arrays;
import java.util.List;

public class OAuthCallbackAuditLogEvent {

  private static final String SEP = ",";

  private final String user;
  private final String connectedSystemUuid;
  private final String connectedSystemName;
  private final boolean success;
  private final String scope;
  private final String tokenExpiration;
  private final boolean isTest;
  private final boolean hasRefreshToken;

  /**
   * Package-private, so code outside this package has to use AuditBuilder.
   */
  OAuthCallbackAuditLogEvent(String user,
                             String connectedSystemUuid,
                             String connectedSystemName,
                             boolean success,
                             String scope,
                             String tokenExpiration,
                             boolean isTest,
                             boolean hasRefreshToken) {

    this.user = user;
    this.connectedSystemUuid = connectedSystemUuid;
    this.connectedSystemName = connectedSystemName;
    this.success = success;
    this.scope = scope;
    this.tokenExpiration = tokenExpiration;
    this.isTest = isTest;
    this.hasRefreshToken = hasRefreshToken;
  }

  @Override
  public String toString() {
    // Values are concatenated without quoting, and a null string field prints as the text null.
    return user + SEP +
        connectedSystemUuid + SEP +
        connectedSystemName + SEP +
        success + SEP +
        scope + SEP +
        tokenExpiration + SEP +
        isTest + SEP +
        hasRefreshToken;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    OAuthCallbackAuditLogEvent that = (OAuthCallbackAuditLogEvent) o;
    // Compares the string lists from getElements, so two events are equal only when all eight
    // values match. List.equals treats two null entries at the same position as equal.
    return getElements().equals((that.getElements()));
  }

  @Override
  public int hashCode() {
    int result;
    // Uses the usual 31-multiplier combination: null strings add 0, and booleans add 1 or 0.
    // Example: an event whose fields are all null or false hashes to 0. This stays consistent with
    // equals because equal string lists imply equal fields.
    result = user != null ? user.hashCode() : 0;
    result = 31 * result + (connectedSystemUuid != null ? connectedSystemUuid.hashCode() : 0);
    result = 31 * result + (connectedSystemName != null ? connectedSystemName.hashCode() : 0);
    result = 31 * result + (success ? 1 : 0);
    result = 31 * result + (scope != null ? scope.hashCode() : 0);
    result = 31 * result + (tokenExpiration != null ? tokenExpiration.hashCode() : 0);
    result = 31 * result + (isTest ? 1 : 0);
    result = 31 * result + (hasRefreshToken ? 1 : 0);
    return result;
  }

  public List<String> getElements() {
    // Booleans become "true" or "false" via String.valueOf, while null strings stay null in the
    // list. Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(user, connectedSystemUuid, connectedSystemName, String.valueOf(success), scope, tokenExpiration,
        String.valueOf(isTest), String.valueOf(hasRefreshToken));
  }

  public String getUser() {
    return user;
  }

  public String getConnectedSystemUuid() {
    return connectedSystemUuid;
  }

  public String getConnectedSystemName() {
    return connectedSystemName;
  }

  public boolean getSuccess() {
    return success;
  }

  public String getScope() {
    return scope;
  }

  public String getTokenExpiration() {
    return tokenExpiration;
  }

  public boolean isTest() {
    return isTest;
  }

  public boolean hasRefreshToken() {
    return hasRefreshToken;
  }

  /**
   * Fields start null or false, and each setter overwrites its field and returns the builder for
   * chaining. Building does not reset anything, so one builder can produce several events.
   */
  public static class AuditBuilder {
    private String user;
    private String connectedSystemUuid;
    private String connectedSystemName;
    private boolean success;
    private String scope;
    private String tokenExpiration;
    private boolean isTest;
    private boolean hasRefreshToken;

    public static AuditBuilder builder() {
      return new AuditBuilder();
    }

    public AuditBuilder user(String user) {
      this.user = user;
      return this;
    }

    public AuditBuilder connectedSystemUuid(String connectedSystemUuid) {
      this.connectedSystemUuid = connectedSystemUuid;
      return this;
    }

    public AuditBuilder connectedSystemName(String connectedSystemName) {
      this.connectedSystemName = connectedSystemName;
      return this;
    }

    public AuditBuilder success(boolean success) {
      this.success = success;
      return this;
    }

    public AuditBuilder scope(String scope) {
      this.scope = scope;
      return this;
    }

    public AuditBuilder tokenExpiration(String tokenExpiration) {
      this.tokenExpiration = tokenExpiration;
      return this;
    }

    /**
     * Sets isTest and hasRefreshToken through methods named test and refreshToken, unlike the
     * other setters, which match their field names.
     */
    public AuditBuilder test(boolean test) {
      isTest = test;
      return this;
    }

    public AuditBuilder refreshToken(boolean refreshToken) {
      hasRefreshToken = refreshToken;
      return this;
    }

    public OAuthCallbackAuditLogEvent build() {
      return new OAuthCallbackAuditLogEvent(user, connectedSystemUuid, connectedSystemName, success, scope,
          tokenExpiration, isTest, hasRefreshToken);
    }
  }
}
