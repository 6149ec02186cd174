/*
 * Keeps OAuth tokens for connected systems in the external-system store, keyed by the connected
 * system's uuid. User tokens (access, refresh, expires-in) go under the username of the current
 * Spring security context, and system tokens (access token and its expiration) go under the
 * connected system alone. The getters pass straight through to the store, the persist methods
 * first reject a missing key, and clearTokens drops all credentials of the connected system.
 */
package com.torneno.connectedsystems;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.service.ExternalSystemService;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Keeps the tokens in the platform's external-system store under the connected system's key; user
 * tokens belong to the user of the current security context.
 */
public class ConnectedSystemExternalSystemServiceImpl implements ConnectedSystemExternalSystemService {
  /**
   * Credential names inside a connected system's entry; EXPIRES_IN is written only as a user
   * credential and SYSTEM_EXPIRATION only as a system one, and no getter here reads EXPIRES_IN.
   */
  static final String ACCESS_TOKEN = "oauthAccessToken";
  static final String REFRESH_TOKEN = "oauthRefreshToken";
  static final String EXPIRES_IN = "oauthExpiresIn";
  static final String SYSTEM_ACCESS_TOKEN = "oauthSystemAccessToken";
  static final String SYSTEM_EXPIRATION = "oauthSystemAccessTokenExpiration";

  private final ExternalSystemService externalSystemService;

  public ConnectedSystemExternalSystemServiceImpl(ExternalSystemService externalSystemService) {
    this.externalSystemService = externalSystemService;
  }

  @Override
  public Optional<String> getOAuthAccessToken(String connectedSystemUuid) {
    return externalSystemService.getUserCredential(connectedSystemUuid, currentUsername(), ACCESS_TOKEN);
  }

  @Override
  public Optional<String> getOAuthRefreshToken(String connectedSystemUuid) {
    return externalSystemService.getUserCredential(connectedSystemUuid, currentUsername(), REFRESH_TOKEN);
  }

  @Override
  public Optional<String> getOAuthSystemAccessToken(String connectedSystemUuid) {
    return externalSystemService.getSystemCredential(connectedSystemUuid, SYSTEM_ACCESS_TOKEN);
  }

  @Override
  public Optional<String> getOAuthSystemAccessTokenExpiration(String connectedSystemUuid) {
    return externalSystemService.getSystemCredential(connectedSystemUuid, SYSTEM_EXPIRATION);
  }

  @Override
  public void persistToken(String connectedSystemUuid, String accessToken, String expiresIn, String refreshToken)
      throws ObjectNotFoundException {
    // Runs before any write, so a missing key fails without storing the access token or expiry.
    checkKey(connectedSystemUuid);
    // Read once so that all three user credentials land under the same username.
    String username = currentUsername();
    externalSystemService.setUserCredential(connectedSystemUuid, username, ACCESS_TOKEN, accessToken);
    externalSystemService.setUserCredential(connectedSystemUuid, username, EXPIRES_IN, expiresIn);
    // a refresh answer without a new refresh token keeps the one stored
    if (refreshToken != null && !refreshToken.isEmpty()) {
      externalSystemService.setUserCredential(connectedSystemUuid, username, REFRESH_TOKEN, refreshToken);
    }
  }

  @Override
  public void persistSystemToken(String connectedSystemUuid, String accessToken) throws ObjectNotFoundException {
    checkKey(connectedSystemUuid);
    externalSystemService.setSystemCredential(connectedSystemUuid, SYSTEM_ACCESS_TOKEN, accessToken);
  }

  @Override
  public void persistSystemExpiration(String connectedSystemUuid, String expiration) throws ObjectNotFoundException {
    checkKey(connectedSystemUuid);
    externalSystemService.setSystemCredential(connectedSystemUuid, SYSTEM_EXPIRATION, expiration);
  }

  @Override
  public void clearTokens(String connectedSystemUuid) {
    externalSystemService.removeCredentials(connectedSystemUuid);
  }

  /**
   * Null, empty or whitespace-only keys (e.g. "  ") throw ObjectNotFoundException; only the
   * persist methods call this, so the getters and clearTokens pass such keys to the store as they
   * are.
   */
  private static void checkKey(String connectedSystemUuid) throws ObjectNotFoundException {
    if (connectedSystemUuid == null || connectedSystemUuid.trim().isEmpty()) {
      throw new ObjectNotFoundException("No connected system given");
    }
  }

  /**
   * With no authentication in the context the username is the empty string, so user credentials
   * are then read and written under that name rather than failing.
   */
  private static String currentUsername() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return authentication == null ? "" : authentication.getName();
  }
}
