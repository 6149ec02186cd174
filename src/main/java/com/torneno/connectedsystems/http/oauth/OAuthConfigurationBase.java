package com.torneno.connectedsystems.http.oauth;

/**
 * Common accessors of the configuration used to configure and fetch the token for an OAuth-type
 * connected system.
 */
public interface OAuthConfigurationBase {
  /**
   * Read-only view with no setters; OAuthConfiguration adds the fluent setters.
   */
  public String getCsUuid();

  public String getCsName();

  public String getTokenRequestUrl();

  public String getClientId();

  public String getClientSecret();

  public String getScope();
}
