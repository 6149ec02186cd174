/*
 * Holds the settings for one OAuth connected system as a mutable bean whose setters each return
 * this, so a caller can build a configuration in one chained expression. The header list and the
 * parameter map are copied both when set and when read, so no caller shares the internal
 * collections. Equality comes in two forms: equals with a matching hashCode, and
 * equalsIgnoringSecret, which makes the same comparisons without the client secret.
 */
package com.torneno.connectedsystems.http.oauth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Values used to configure and fetch the token for an OAuth connected system.
 *
 * This config object holds secrets such as the client secret.
 */
public class OAuthConfiguration implements OAuthConfigurationBase, Serializable {
  private static final long serialVersionUID = 1L;
  private String authorizationUrl;
  private String csUuid;
  private String csName;
  private String tokenRequestUrl;
  private String refreshTokenRequestUrl;
  private String clientId;
  private String clientSecret;
  private String scope;
  /**
   * Defaults to true, while saveToken defaults to false and the Integer timeout to null.
   */
  private boolean includeScope = true;
  private boolean saveToken;
  private Integer connectionTimeoutInMs;
  /**
   * Starts empty rather than null, so getHeaders on a fresh object returns an empty list.
   */
  private List<CustomHeader> headers = new ArrayList<>();
  /**
   * A LinkedHashMap keeps entries in insertion order, and the copies made in the accessors below
   * keep that order too.
   */
  private Map<String, String> additionalParams = new LinkedHashMap<>();
  private String dataSourceAccessTokenPropertyKey;

  @Override
  public String getCsUuid() {
    return csUuid;
  }

  public OAuthConfiguration setCsUuid(String csUuid) {
    this.csUuid = csUuid;
    return this;
  }

  @Override
  public String getCsName() {
    return csName;
  }

  public OAuthConfiguration setCsName(String csName) {
    this.csName = csName;
    return this;
  }

  @Override
  public String getTokenRequestUrl() {
    return tokenRequestUrl;
  }

  public OAuthConfiguration setTokenRequestUrl(String tokenRequestUrl) {
    this.tokenRequestUrl = tokenRequestUrl;
    return this;
  }

  public String getRefreshTokenRequestUrl() {
    return refreshTokenRequestUrl;
  }

  public OAuthConfiguration setRefreshTokenRequestUrl(String refreshTokenRequestUrl) {
    this.refreshTokenRequestUrl = refreshTokenRequestUrl;
    return this;
  }

  @Override
  public String getClientId() {
    return clientId;
  }

  public OAuthConfiguration setClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  @Override
  public String getClientSecret() {
    return clientSecret;
  }

  public OAuthConfiguration setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public String getAuthorizationUrl() {
    return authorizationUrl;
  }

  public OAuthConfiguration setAuthorizationUrl(String authorizationUrl) {
    this.authorizationUrl = authorizationUrl;
    return this;
  }

  @Override
  public String getScope() {
    return scope;
  }

  public OAuthConfiguration setScope(String scope) {
    this.scope = scope;
    return this;
  }

  public boolean getIncludeScope() {
    return includeScope;
  }

  public OAuthConfiguration setIncludeScope(boolean includeScope) {
    this.includeScope = includeScope;
    return this;
  }

  public boolean isSaveToken() {
    return saveToken;
  }

  public OAuthConfiguration setSaveToken(boolean saveToken) {
    this.saveToken = saveToken;
    return this;
  }

  public Integer getConnectionTimeoutInMs() {
    return connectionTimeoutInMs;
  }

  public OAuthConfiguration setConnectionTimeoutInMs(Integer connectionTimeoutInMs) {
    this.connectionTimeoutInMs = connectionTimeoutInMs;
    return this;
  }

  public OAuthConfiguration setHeaders(List<CustomHeader> headers) {
    // Copies the argument so later changes to the caller's list do not reach this object; a null
    // argument throws NullPointerException from the ArrayList constructor.
    this.headers = new ArrayList<>(headers);
    return this;
  }

  public List<CustomHeader> getHeaders() {
    // Returns a fresh list on each call, so adding to or removing from the result leaves this
    // configuration unchanged, though the CustomHeader elements themselves are the same objects.
    return new ArrayList<>(headers);
  }

  public Map<String, String> getAdditionalParams() {
    return new LinkedHashMap<>(additionalParams);
  }

  public OAuthConfiguration setAdditionalParams(Map<String, String> additionalParams) {
    // Same copying rule as setHeaders: later changes to the caller's map are not seen, and a null
    // map throws NullPointerException.
    this.additionalParams = new LinkedHashMap<>(additionalParams);
    return this;
  }

  /**
   * The accessor pair drops the Key suffix of the field it reads and writes.
   */
  public String getDataSourceAccessTokenProperty() {
    return dataSourceAccessTokenPropertyKey;
  }

  public OAuthConfiguration setDataSourceAccessTokenProperty(String dataSourceAccessTokenProperty) {
    this.dataSourceAccessTokenPropertyKey = dataSourceAccessTokenProperty;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    OAuthConfiguration that = (OAuthConfiguration) o;
    // Compares ten fields and leaves out csName, saveToken, connectionTimeoutInMs and the data
    // source property, so two configurations that differ only in csName, say "A" and "B", are
    // equal.
    return Objects.equals(authorizationUrl, that.authorizationUrl)
        && Objects.equals(csUuid, that.csUuid)
        && Objects.equals(tokenRequestUrl, that.tokenRequestUrl)
        && Objects.equals(refreshTokenRequestUrl, that.refreshTokenRequestUrl)
        && Objects.equals(clientId, that.clientId)
        && Objects.equals(clientSecret, that.clientSecret)
        && Objects.equals(scope, that.scope)
        && Objects.equals(includeScope, that.includeScope)
        && Objects.equals(headers, that.headers)
        && Objects.equals(additionalParams, that.additionalParams);
  }

  /**
   * Check for whether two OAuthConfiguration objects are the same, ignoring clientSecret.
   */
  public boolean equalsIgnoringSecret(OAuthConfiguration oAuthConfiguration) {
    // Makes the nine comparisons of equals other than clientSecret, but skips the identity, null
    // and class checks, so a null argument throws NullPointerException. Because hashCode includes
    // clientSecret, two configurations that match here can still hash differently.
    return Objects.equals(authorizationUrl, oAuthConfiguration.authorizationUrl)
        && Objects.equals(csUuid, oAuthConfiguration.csUuid)
        && Objects.equals(tokenRequestUrl, oAuthConfiguration.tokenRequestUrl)
        && Objects.equals(refreshTokenRequestUrl, oAuthConfiguration.refreshTokenRequestUrl)
        && Objects.equals(clientId, oAuthConfiguration.clientId)
        && Objects.equals(scope, oAuthConfiguration.scope)
        && Objects.equals(includeScope, oAuthConfiguration.includeScope)
        && Objects.equals(headers, oAuthConfiguration.headers)
        && Objects.equals(additionalParams, oAuthConfiguration.additionalParams);
  }

  @Override
  public int hashCode() {
    // Hashes nine fields and omits includeScope; every hashed field is also compared in equals, so
    // equal objects still get equal hashes.
    return Objects.hash(
        authorizationUrl,
        csUuid,
        tokenRequestUrl,
        refreshTokenRequestUrl,
        clientId,
        clientSecret,
        scope,
        headers,
        additionalParams);
  }
}
