package com.torneno.connectedsystems.contracts;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.data.GSAConfigurationData;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;

import java.util.Optional;

/**
 * Service used to gather and refresh OAuth access tokens for connected systems
 */
public interface HttpOAuthTokenService {

  /**
   * Get the current access token for the given connected system
   *
   * @param connectedSystemUuid UUID of the connected system to use
   * @return The current access token, if present
   */
  Optional<String> getAccessToken(String connectedSystemUuid);

  /**
   * Get a system-level OAuth token for the given connected system from an OAuth2.0 Authorization Code grant, Client
   * Credentials grant, JWT Bearer, or OAuth 2.0: SAML Bearer Assertion as Authorization Grant. The token returned may
   * be from the database or freshly requested
   *
   * @param connectedSystemId The id of the associated connected system
   * @param oAuthConfigurationData The data required to request a new token
   * @param forceRefresh The flag that indicates if the token is to be freshly requested
   * @return The token, if present
   */
  Optional<String> getSystemAccessToken(String connectedSystemId, OAuthConfigurationData oAuthConfigurationData, boolean forceRefresh);

  /**
   * Get a system-level OAuth token for the given connected system from a Google Service Account grant. The token returned
   * may be from the database or freshly requested
   *
   * @param connectedSystemId        The id of the associated connected system
   * @param googleServiceAccountData The data required to request a new token
   * @param forceRefresh             The flag that indicates if the token is to be freshly requested
   * @return The token, if present
   */
  Optional<String> getGsaToken(String connectedSystemId, GSAConfigurationData googleServiceAccountData, boolean forceRefresh);

  /**
   * Refresh an access token for the given connected system using the refresh token if present, client credentials grant,
   * or JWT Bearer flow
   *
   * @param connectedSystemUuid UUID of the connected system to use
   * @return The refreshed access token
   */
  Optional<String> refreshAccessToken(String connectedSystemUuid, OAuthConfigurationData oAuthConfigurationData);

  /**
   * Refresh an access token using OAuth 2.0: SAML Bearer Assertion as Authorization Grant
   * @param connectedSystemUuid The UUID of the associated connected system
   * @return The refreshed access token
   */
  Optional<String> refreshSamlAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration);

  /**
   * Refresh an access token using OpenID Connect Authentication Provider Client Credentials grant
   * @param connectedSystemUuid The UUID of the associated connected system
   * @param oAuthConfiguration The data required to request a new token
   * @return The refreshed access token
   */
  Optional<String> refreshOpenIdConnectAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration);
}
