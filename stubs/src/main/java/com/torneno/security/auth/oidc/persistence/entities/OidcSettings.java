// Stand-in for the platform: one OpenID Connect provider's client settings.
package com.torneno.security.auth.oidc.persistence.entities;

public class OidcSettings {
  private final String friendlyName;
  private final String clientId;
  private final String clientSecret;
  private final String scopes;

  public OidcSettings(String friendlyName, String clientId, String clientSecret, String scopes) {
    this.friendlyName = friendlyName;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.scopes = scopes;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getScopes() {
    return scopes;
  }
}
