/*
 * Offers token lookups and refreshes for connected systems as Optional results. Each call is
 * delegated to a CstOAuthTokenServiceImpl that the constructor builds from the given retriever and
 * services. Every method turns a CstOAuthTokenServiceException into Optional.empty(), so callers
 * see a missing token instead of an exception. Only the GSA lookup and the OpenID Connect refresh
 * log the failure.
 */
package com.torneno.connectedsystems.http.oauth;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.data.GSAConfigurationData;

import java.util.Optional;

import org.apache.log4j.Logger;

public class HttpOAuthTokenServiceImpl implements HttpOAuthTokenService {

  private static final Logger LOG = Logger.getLogger(HttpOAuthTokenServiceImpl.class);
  /**
   * Created once per instance and owned by it; every public method goes through this delegate.
   */
  private final CstOAuthTokenService cstfAuthTokenService;

  public HttpOAuthTokenServiceImpl(
      HttpOAuthTokenRetriever oAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      ConnectedSystemService connectedSystemService){
    this.cstfAuthTokenService = new CstOAuthTokenServiceImpl(oAuthTokenRetriever,
        connectedSystemExternalSystemService, connectedSystemService);
  }

  @Override
  public Optional<String> getAccessToken(String connectedSystemUuid) {
    try {
      // A failure is reported only as an empty result; the exception is dropped here without
      // logging.
      return Optional.of(cstfAuthTokenService.getAccessToken(connectedSystemUuid));
    } catch (CstOAuthTokenServiceException e){
      return Optional.empty();
    }
  }

  @Override
  public Optional<String> getSystemAccessToken(String connectedSystemUuid, OAuthConfigurationData config,
      boolean getTokenFromDatabase) {
    try {
      // getTokenFromDatabase is passed through unchanged, and the delegate decides what it
      // selects.
      return Optional.of(cstfAuthTokenService.getSystemAccessToken(connectedSystemUuid, config, getTokenFromDatabase));
    } catch (CstOAuthTokenServiceException e){
      return Optional.empty();
    }
  }

  @Override
  public Optional<String> getGsaToken(String connectedSystemUuid, GSAConfigurationData config, boolean getTokenFromDatabase){
    try {
      return Optional.of(cstfAuthTokenService.getGsaAccessToken(connectedSystemUuid, config, getTokenFromDatabase));
    } catch (CstOAuthTokenServiceException e) {
      // GSA failures are logged at error level, with the exception as the message argument.
      LOG.error(e);
      return Optional.empty();
    }

  }

  @Override
  public Optional<String> refreshAccessToken(
      String connectedSystemUuid, OAuthConfigurationData oAuthConfigurationData) {
    try {
      return Optional.of(
          cstfAuthTokenService.refreshAccessToken(connectedSystemUuid, oAuthConfigurationData));
    } catch (CstOAuthTokenServiceException e) {
      // As with the other non-GSA paths, the cause of a failed refresh is not kept.
      return Optional.empty();
    }
  }

  @Override
  public Optional<String> refreshSamlAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration) {
    try {
      return Optional.of(cstfAuthTokenService.refreshSamlAccessToken(connectedSystemUuid, oAuthConfiguration));
    } catch (CstOAuthTokenServiceException e) {
      return Optional.empty();
    }
  }

  @Override
  public Optional<String> refreshOpenIdConnectAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration) {
    try {
      return Optional.of(cstfAuthTokenService.refreshOpenIdConnectAccessToken(connectedSystemUuid, oAuthConfiguration));
    } catch (CstOAuthTokenServiceException e) {
      // Logged at warning level with the stack trace, then turned into an empty result like the
      // other methods.
      LOG.warn("Failed to refresh OIDC access token", e);
      return Optional.empty();
    }
  }
}
