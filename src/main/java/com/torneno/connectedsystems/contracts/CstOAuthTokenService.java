package com.torneno.connectedsystems.contracts;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.data.GSAConfigurationData;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;

/**
 * Service that gets and refreshes OAuth access tokens for connected systems
 */
public interface CstOAuthTokenService {

  /**
   * Get the current access token for the given connectedSystem
   * @param connectedSystemUuid UUID of the connected system to use
   * @return The current access token for that connected system
   * @throws CstOAuthTokenServiceException if the access token is not found
   */
  String getAccessToken(String connectedSystemUuid) throws CstOAuthTokenServiceException;

  /**
   * Get a system-level OAuth token for the given connected system from an OAuth2.0 Authorization Code grant, Client
   * Credentials grant, JWT Bearer, or OAuth 2.0: SAML Bearer Assertion as Authorization Grant. The token returned may
   * be from the database or freshly requested
   *
   * @param connectedSystemId The id of the associated connected system
   * @param oAuthConfigurationData The data required to request a new token
   * @param forceRefresh The flag that indicates if the token is to be freshly requested
   * @return The token
   */
  String getSystemAccessToken(String connectedSystemId, OAuthConfigurationData oAuthConfigurationData, boolean forceRefresh) throws CstOAuthTokenServiceException;

  /**
   * Get a system-level OAuth token for the given connected system from an
   * OAuth2.0 Authorization Code grant, Client Credentials grant, JWT Bearer,
   * or OAuth 2.0: SAML Bearer Assertion as Authorization Grant. The {@link
   * SystemAccessTokenReturnPair} returned specifies if the access token was
   * fetched from the database.
   * @param oAuthConfigurationData The data required to request a new token
   * @param forceRefresh The flag that indicates if the token is to be freshly
   * requested
   * @return {@link SystemAccessTokenReturnPair}
   */
  SystemAccessTokenReturnPair getSystemAccessToken(OAuthConfiguration oAuthConfigurationData, boolean forceRefresh) throws CstOAuthTokenServiceException;

  /**
   * Get a system-level OAuth token for the given connected system from a Google Service Account grant. The token returned
   * may be from the database or freshly requested
   *
   * @param connectedSystemId The id of the associated connected system
   * @param googleServiceAccountData The data required to request a new token
   * @param forceRefresh The flag that indicates if the token is to be freshly requested
   * @return The token
   */
  String getGsaAccessToken(String connectedSystemId, GSAConfigurationData googleServiceAccountData, boolean forceRefresh) throws CstOAuthTokenServiceException;

  /**
   * Refresh an access token for the given connected system using the refresh token if present, client credentials grant,
   * or JWT Bearer flow
   *
   * @param connectedSystemId The id of the associated connected system
   * @param oAuthConfigurationData The data required to request a new token using an OAuth 2.0 Authorization Code Grant
   * @return The refreshed access token
   *
   * @throws CstOAuthTokenServiceException with a code telling whether the refresh token or access token is missing,
   * the refresh resulted in an invalid token, or the token could not be refreshed
   */
  String refreshAccessToken(String connectedSystemId, OAuthConfigurationData oAuthConfigurationData) throws CstOAuthTokenServiceException;

  /**
   * Refresh an access token using OAuth 2.0: SAML Bearer Assertion as Authorization Grant
   * @param connectedSystemUuid The UUID of the associated connected system
   * @param oAuthConfiguration The data required to request a new token
   * @return The refreshed access token
   * @throws CstOAuthTokenServiceException an exception of enumerated type.
   */
  String refreshSamlAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration) throws CstOAuthTokenServiceException;

  /**
   * Refresh an access token using OpenID Connect Authentication Provider Client Credentials grant
   * @param connectedSystemUuid The UUID of the associated connected system
   * @param oAuthConfiguration The data required to request a new token
   * @return The refreshed access token
   * @throws CstOAuthTokenServiceException an exception of enumerated type.
   */
  String refreshOpenIdConnectAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration) throws CstOAuthTokenServiceException;
}
