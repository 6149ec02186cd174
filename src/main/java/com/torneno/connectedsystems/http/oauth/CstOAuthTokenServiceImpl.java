/*
 * Supplies OAuth access tokens for connected systems, reading cached tokens through
 * ConnectedSystemExternalSystemService and fetching or refreshing them through
 * OAuthTokenRetriever. System and GSA tokens are read from the database when the caller allows it;
 * otherwise a new one is requested and written back. User tokens are renewed from the stored
 * refresh token by one of three refresh methods, one per flow. All three share persistToken, which
 * records a success metric and stores the new access token, expiry and refresh token. Failures
 * surface as CstOAuthTokenServiceException, while encoding errors from the retriever become
 * unchecked exceptions.
 */
package com.torneno.connectedsystems.http.oauth;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.contracts.SystemAccessTokenReturnPair;
import com.torneno.connectedsystems.data.GSAConfigurationData;
import com.torneno.connectedsystems.http.audit.ServiceAccountProductMetricsLogger;
import com.torneno.connectedsystems.http.metrics.OidcHttpConnectedSystemPerformanceLogger;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;

public class CstOAuthTokenServiceImpl implements CstOAuthTokenService {

  private static final Logger LOG = Logger.getLogger(HttpOAuthTokenService.class);
  private final OAuthTokenRetriever oAuthTokenRetriever;
  private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
  private final ConnectedSystemService connectedSystemService;

  public CstOAuthTokenServiceImpl(
      OAuthTokenRetriever oAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      ConnectedSystemService connectedSystemService) {
    this.oAuthTokenRetriever = oAuthTokenRetriever;
    this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
    this.connectedSystemService = connectedSystemService;
  }

  @Override
  public String getAccessToken(String connectedSystemUuid) throws CstOAuthTokenServiceException {
    Optional<String> oAuthAccessToken = connectedSystemExternalSystemService.getOAuthAccessToken(connectedSystemUuid);
    if (!oAuthAccessToken.isPresent()) {
      throw CstOAuthTokenServiceException.AccessTokenNotFound();
    }
    return oAuthAccessToken.get();
  }

  @Override
  public String getSystemAccessToken(String connectedSystemUuid, OAuthConfigurationData oAuthConfigurationData, boolean getTokenFromDatabase) throws CstOAuthTokenServiceException {
    Optional<String> oAuthAccessToken = Optional.empty();
    // With getTokenFromDatabase false the cache is skipped, so a new token is always requested.
    if (getTokenFromDatabase) {
      oAuthAccessToken = connectedSystemExternalSystemService.getOAuthSystemAccessToken(connectedSystemUuid);
    }
    if (!oAuthAccessToken.isPresent()) {
      LOG.debug("There was no system access token stored in the database for the connected system.");
      OAuthConfiguration config = OAuthConfigurationMapper.dataToConfiguration(oAuthConfigurationData);
      // Adds the extra parameters and the include-scope setting from the connected system's
      // current version to the mapped config before the token request.
      setAdditionalParamsToConfig(connectedSystemUuid, config);

      String newToken = null;
      try {
        OAuthTokenResponse oAuthTokenResponse = oAuthTokenRetriever.retrieveSystemToken(config);
        newToken = oAuthTokenResponse.getAccessToken();
        // The token is stored only if it is non-null and the response reports success; otherwise
        // AccessTokenNotFound is raised.
        if (newToken != null && oAuthTokenResponse.isSuccess()) {
          connectedSystemExternalSystemService.persistSystemToken(connectedSystemUuid, newToken);
        } else  {
          throw CstOAuthTokenServiceException.AccessTokenNotFound();
        }
      } catch (UnsupportedEncodingException e) {
        throw CstOAuthTokenServiceException.AccessTokenNotFound();
      } catch (ObjectNotFoundException e) {
        LOG.error(e);
      }
      return newToken;
    }
    LOG.debug("There was a system access token stored in the database for the connected system.");
    return oAuthAccessToken.get();
  }

  /**
   * The connected system is taken from config.getCsUuid(). With a null or empty uuid the database
   * is neither read nor written, so a token is fetched on every call. The boolean in the returned
   * pair is true only when the token came from the database.
   */
  public SystemAccessTokenReturnPair getSystemAccessToken(OAuthConfiguration config, boolean getTokenFromDatabase) throws  CstOAuthTokenServiceException{
    String uuid = config.getCsUuid();
    Optional<String> oAuthAccessToken = Optional.empty();
    if (getTokenFromDatabase && !Strings.isNullOrEmpty(uuid)) {
      oAuthAccessToken = connectedSystemExternalSystemService.getOAuthSystemAccessToken(uuid);
    } 
    if (oAuthAccessToken.isEmpty()) {
      String newToken = null;
      try {
        OAuthTokenResponse oAuthTokenResponse = oAuthTokenRetriever.retrieveSystemToken(config);
        newToken = oAuthTokenResponse.getAccessToken();
        if (newToken!= null && oAuthTokenResponse.isSuccess()) {
          if (!Strings.isNullOrEmpty(uuid)) {
          connectedSystemExternalSystemService.persistSystemToken(uuid, newToken);
          }
        } else  {
          throw CstOAuthTokenServiceException.AccessTokenNotFound();
        }
      } catch (UnsupportedEncodingException e) {
        throw CstOAuthTokenServiceException.AccessTokenNotFound();
      } catch (ObjectNotFoundException e) {
        LOG.error(e);
      }
      return new SystemAccessTokenReturnPair(newToken, false);
    }
    LOG.debug("There was a system access token stored in the database for the connected system.");
    return new SystemAccessTokenReturnPair(oAuthAccessToken.get(), true);
  }

  @Override
  public String getGsaAccessToken(String connectedSystemUuid, GSAConfigurationData gsaConfigurationData, boolean getTokenFromDatabase) throws CstOAuthTokenServiceException {
    Optional<String> oAuthAccessToken = Optional.empty();
    Optional<String> oAuthAccessExpiration = Optional.empty();
    if (getTokenFromDatabase) {
      oAuthAccessToken = connectedSystemExternalSystemService.getOAuthSystemAccessToken(connectedSystemUuid);
      oAuthAccessExpiration = connectedSystemExternalSystemService.getOAuthSystemAccessTokenExpiration(connectedSystemUuid);
    }
    // SimpleDateFormat is not thread-safe, so a new one is built on each call rather than shared.
    // The stored expiration must match this pattern, or the ParseException below is rethrown as a
    // RuntimeException.
    SimpleDateFormat googleFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

    boolean isTokenExpired = false;
    // A missing expiration counts as not expired, so a stored token with no expiration is returned
    // as valid. Example: an expiration parsed to 1000 ms before now gives isTokenExpired true, so
    // a new token is fetched.
    if (oAuthAccessExpiration.isPresent()) {
      try {
        Date date = googleFormat.parse(oAuthAccessExpiration.get());
        isTokenExpired = date.getTime() < System.currentTimeMillis();
      } catch (ParseException e) {
        LOG.error(e);
        throw new RuntimeException(e);
      }
    }
    // With getTokenFromDatabase false, both Optionals are empty, so this falls through to a new
    // request.
    if (oAuthAccessToken.isPresent() && !isTokenExpired) {
      LOG.debug("There was an unexpired GSA access token stored in the database for the connected system.");
      return oAuthAccessToken.get();
    }
    LOG.debug("Access token is stored in the database: " + oAuthAccessToken.isPresent());
    if (oAuthAccessExpiration.isPresent()) {
      LOG.debug("Access token is expired: " + isTokenExpired);
    }
      GSAConfiguration config = OAuthConfigurationMapper.dataToGsaConfiguration(gsaConfigurationData);
      String newToken = null;
      String gsaUserEmail = config.getGsaUserEmail();
      try {
        OAuthTokenResponse oAuthTokenResponse = oAuthTokenRetriever.retrieveGsaToken(config);
        newToken = oAuthTokenResponse.getAccessToken();
        // Unlike the plain system-token path, an empty token string is also rejected here.
        if (Strings.isNullOrEmpty(newToken) || !oAuthTokenResponse.isSuccess()) {
          LOG.error("Failed to retrieve access token");
          throw CstOAuthTokenServiceException.AccessTokenNotFound();
        }
        // The refresh metric is logged only when an expired token is being replaced. The suffix is
        // .success.withDwd when a user email is set, or .success when it is null or empty.
        if (isTokenExpired) {
          ServiceAccountProductMetricsLogger.logGsaRefresh(
              gsaUserEmail != null && !gsaUserEmail.isEmpty() ? ".success.withDwd" : ".success");
        }
        String expiresIn = oAuthTokenResponse.getExpiresIn();
        // The token is stored before its expires-in value, and both go under the same
        // connected-system uuid.
        connectedSystemExternalSystemService.persistSystemToken(connectedSystemUuid, newToken);
        connectedSystemExternalSystemService.persistSystemExpiration(connectedSystemUuid, expiresIn);
      } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
        LOG.error(e);
        throw CstOAuthTokenServiceException.AccessTokenNotFound();
      } catch (ObjectNotFoundException e) {
        LOG.error(e);
      }
      return newToken;
  }

  @Override
  public String refreshAccessToken(String connectedSystemUuid, OAuthConfigurationData oAuthConfigurationData) throws CstOAuthTokenServiceException {
    OAuthConfiguration config = OAuthConfigurationMapper.dataToConfiguration(oAuthConfigurationData);
    // A stored refresh token is required; without one, RefreshTokenNotFound is raised before any
    // request is made.
    Optional<String> oAuthRefreshToken = connectedSystemExternalSystemService.getOAuthRefreshToken(connectedSystemUuid);
    if (!oAuthRefreshToken.isPresent()) {
      throw CstOAuthTokenServiceException.RefreshTokenNotFound();
    }

    try {
      OAuthTokenResponse oAuthTokenResponse = oAuthTokenRetriever.refreshToken(config, oAuthRefreshToken.get());
      // A failed refresh records the failure metric. The full response is printed only when debug
      // logging is on, even though it is logged at error level.
      if (!oAuthTokenResponse.isSuccess()) {
        ProductMetricsAggregatedDataCollector.recordData("connectedSystems.oauth.refresh.failure");
        if (LOG.isDebugEnabled()) {
          LOG.error("Refresh was unsuccessful. Printing refresh response: " + oAuthTokenResponse.toString());
        }
        throw CstOAuthTokenServiceException.UnableToRefreshToken();
      }
      return persistToken(connectedSystemUuid, oAuthTokenResponse);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }


  @Override
  public String refreshSamlAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration) throws CstOAuthTokenServiceException {
    Optional<String> oAuthRefreshToken = connectedSystemExternalSystemService.getOAuthRefreshToken(connectedSystemUuid);
    try {
      // The RefreshTokenNotFound thrown here is not caught by the surrounding try, which catches
      // only UnsupportedEncodingException.
      if (!oAuthRefreshToken.isPresent()) {
        LOG.warn("No refresh token existed for SBAF connected system: " + connectedSystemUuid);
        throw CstOAuthTokenServiceException.RefreshTokenNotFound();
      }
      OAuthTokenResponse oAuthTokenResponse = oAuthTokenRetriever.refreshSAMLToken(oAuthConfiguration, oAuthRefreshToken.get());
      if (!oAuthTokenResponse.isSuccess()) {
        LOG.debug("Error while trying to refresh SAML access token. Printing refresh response: " + oAuthTokenResponse);
        throw CstOAuthTokenServiceException.UnableToRefreshToken();
      }
      LOG.trace("Successful SAML access token refresh. Printing refresh response: " + oAuthTokenResponse);
      return persistToken(connectedSystemUuid, oAuthTokenResponse);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String refreshOpenIdConnectAccessToken(String connectedSystemUuid, OAuthConfiguration oAuthConfiguration) throws CstOAuthTokenServiceException {
    // The database lookup of the refresh token is timed on its own and reported through
    // logTokenRetrievalTime.
    long start = System.currentTimeMillis();
    Optional<String> oAuthRefreshToken = connectedSystemExternalSystemService.getOAuthRefreshToken(connectedSystemUuid);

    long elapsed = System.currentTimeMillis() - start;
    LOG.trace("OpenID Connect connected system: " + oAuthConfiguration.getCsUuid() + " refresh token retrieval took: " + elapsed + " ms");
    OidcHttpConnectedSystemPerformanceLogger.logTokenRetrievalTime(elapsed);

    try {
      if (!oAuthRefreshToken.isPresent()) {
        LOG.warn("No refresh token found for OpenID Connect connected system: " + oAuthConfiguration.getCsUuid());
        throw CstOAuthTokenServiceException.RefreshTokenNotFound();
      }

      // start and elapsed are reused to time only the remote refresh call, which is reported
      // separately through logFetchNewAccessTokenTime.
      start = System.currentTimeMillis();
      OAuthTokenResponse oAuthTokenResponse = oAuthTokenRetriever.refreshOpenIdConnectToken(oAuthConfiguration, oAuthRefreshToken.get());
      elapsed = System.currentTimeMillis() - start;
      OidcHttpConnectedSystemPerformanceLogger.logFetchNewAccessTokenTime(elapsed);

      if (!oAuthTokenResponse.isSuccess()) {
        LOG.warn("Error while trying to refresh OpenID Connect access token. Refresh request response: " + oAuthTokenResponse.getError() + ", Description: " + oAuthTokenResponse.getErrorDescription());
        throw CstOAuthTokenServiceException.UnableToRefreshToken();
      }

      LOG.trace("Successful OpenID Connect access token refresh. Refresh request response: " + oAuthTokenResponse);
      return persistToken(connectedSystemUuid, oAuthTokenResponse);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The success metric is recorded before persisting, so it is counted even if storing fails. An
   * ObjectNotFoundException while storing is logged and the new access token is still returned.
   * The response's expires-in and refresh token are saved with the access token.
   */
  private String persistToken(String connectedSystemUuid, OAuthTokenResponse oAuthTokenResponse){
    ProductMetricsAggregatedDataCollector.recordData("connectedSystems.oauth.refresh.success");
    LOG.debug("Refresh token received, attempting to store new token and retry request");
    String newToken = oAuthTokenResponse.getAccessToken();
    try {
      connectedSystemExternalSystemService.persistToken(connectedSystemUuid, newToken, oAuthTokenResponse.getExpiresIn(), oAuthTokenResponse.getRefreshToken());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Using the new access token. Printing refresh response: " + oAuthTokenResponse.toString());
      }
    } catch (ObjectNotFoundException e) {
      LOG.error("Error persisting refreshed OAuth access token: " + e);
    }
    return newToken;
  }


  /**
   * The connected system is loaded as admin at the current version. If none is found, the config
   * is left unchanged.
   */
  private void setAdditionalParamsToConfig(String uuid, OAuthConfiguration config) {
    ConnectedSystem cs =
        SpringSecurityContextHelper.runAsAdmin(() ->
            connectedSystemService.getVersion(uuid, ContentConstants.VERSION_CURRENT)
        );
    if (cs == null) {
      return;
    }
    Dictionary authDetails = (Dictionary)ConnectedSystemAuthUtil.getAuthDetailsFromCS(cs).getValue();
    config.setAdditionalParams(ConnectedSystemAuthUtil.extractAdditionalParams(authDetails));
    config.setIncludeScope(ConnectedSystemAuthUtil.getIncludeScopeFromAuthDetails(authDetails));
  }
}
