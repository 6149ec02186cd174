/*
 * Holds the endpoints, client credentials and scope for the OAuth 2.0 authorization code flow as
 * an unchangeable value: the builder collects them through chained setters, build passes itself to
 * the private constructor, which copies each field, and the getters return them.
 */
package com.talsatra.connectedsystems.templateframework.sdk.oauth;

/**
 * The data the platform needs to run the OAuth 2.0 authorization code flow against a system.
 */
public final class OAuthConfigurationData {

  private final String authUrl;
  private final String tokenUrl;
  private final String clientId;
  private final String clientSecret;
  private final String scope;

  /**
   * Copies the builder's fields, so later calls on the same builder leave this object unchanged
   * and the builder can be reused for another build.
   */
  private OAuthConfigurationData(OAuthConfigurationDataBuilder builder) {
    this.authUrl = builder.authUrl;
    this.tokenUrl = builder.tokenUrl;
    this.clientId = builder.clientId;
    this.clientSecret = builder.clientSecret;
    this.scope = builder.scope;
  }

  public static OAuthConfigurationDataBuilder builder() {
    return new OAuthConfigurationDataBuilder();
  }

  public String getAuthUrl() {
    return authUrl;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getScope() {
    return scope;
  }

  public static class OAuthConfigurationDataBuilder {
    private String authUrl;
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private String scope;

    /**
     * Each setter replaces the earlier value, so the last call for a field wins.
     */
    public OAuthConfigurationDataBuilder authUrl(String authUrl) {
      this.authUrl = authUrl;
      return this;
    }

    public OAuthConfigurationDataBuilder tokenUrl(String tokenUrl) {
      this.tokenUrl = tokenUrl;
      return this;
    }

    public OAuthConfigurationDataBuilder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public OAuthConfigurationDataBuilder clientSecret(String clientSecret) {
      this.clientSecret = clientSecret;
      return this;
    }

    public OAuthConfigurationDataBuilder scope(String scope) {
      this.scope = scope;
      return this;
    }

    /**
     * Nothing is checked here: any setting never given stays null, and the matching getter returns
     * null.
     */
    public OAuthConfigurationData build() {
      return new OAuthConfigurationData(this);
    }
  }
}
