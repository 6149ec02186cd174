/*
 * Converts between the internal OAuth and GSA configuration objects and their SDK data
 * counterparts, field by field. The OAuth pair maps the authorization URL, client ID, client
 * secret, token URL and scope. The connected system UUID, name and save-token flag are not mapped,
 * so dataToConfiguration leaves them at the defaults of a new OAuthConfiguration. The GSA pair
 * carries both the parsed private key and its string form, so a key already built by
 * HttpOAuthTokenRetriever survives a round trip.
 */
package com.torneno.connectedsystems.http.oauth;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.data.GSAConfigurationData;

public final class OAuthConfigurationMapper {

  /**
   * Private so that the class holds only static helpers and cannot be instantiated.
   */
  private OAuthConfigurationMapper() {}

  /**
   * Values pass through as they are; the client secret is neither encrypted nor decrypted here.
   */
  public static OAuthConfiguration dataToConfiguration(OAuthConfigurationData data) {
    OAuthConfiguration configuration = new OAuthConfiguration();
    return configuration
        .setAuthorizationUrl(data.getAuthUrl())
        .setClientId(data.getClientId())
        .setClientSecret(data.getClientSecret())
        .setTokenRequestUrl(data.getTokenUrl())
        .setScope(data.getScope());
  }

  public static OAuthConfigurationData configurationToData(OAuthConfiguration configuration) {
    return OAuthConfigurationData.builder()
        .authUrl(configuration.getAuthorizationUrl())
        .clientId(configuration.getClientId())
        .clientSecret(configuration.getClientSecret())
        .scope(configuration.getScope())
        .tokenUrl(configuration.getTokenRequestUrl())
        .build();
  }

  /**
   * The service account user on the data side and the user email on the configuration side hold
   * the same value; dataToGsaConfiguration maps them back the other way.
   */
  public static GSAConfigurationData gsaConfigurationToData(GSAConfiguration gsaConfiguration) {
    return GSAConfigurationData.builder()
      .gsaPrivateKey(gsaConfiguration.getGsaPrivateKey())
      .gsaPrivateKeyString(gsaConfiguration.getGsaPrivateKeyString())
      .tokenUrl(gsaConfiguration.getTokenRequestUrl())
      .clientId(gsaConfiguration.getClientId())
      .gsaClientEmail(gsaConfiguration.getGsaClientEmail())
      .gsaPrivateKeyId(gsaConfiguration.getGsaPrivateKeyId())
      .gsaProjectId(gsaConfiguration.getGsaProjectId())
      .gsaScopes(gsaConfiguration.getGsaScopes())
      .gsaServiceAccountUser(gsaConfiguration.getGsaUserEmail())
        .build();
  }

  public static GSAConfiguration dataToGsaConfiguration(GSAConfigurationData data) {
    GSAConfiguration gsaConfiguration = new GSAConfiguration();
    gsaConfiguration.setGsaPrivateKey(data.getGsaPrivateKey());
    gsaConfiguration.setGsaPrivateKeyString(data.getGsaPrivateKeyString());
    gsaConfiguration.setGsaClientEmail(data.getGsaClientEmail());
    gsaConfiguration.setClientId(data.getClientId());
    gsaConfiguration.setTokenRequestUrl(data.getTokenUrl());
    gsaConfiguration.setGsaPrivateKeyId(data.getGsaPrivateKeyId());
    gsaConfiguration.setGsaProjectId(data.getGsaProjectId());
    gsaConfiguration.setGsaScopes(data.getGsaScopes());
    gsaConfiguration.setGsaUserEmail(data.getGsaServiceAccountUser());
    return gsaConfiguration;
  }
}
