package com.torneno.connectedsystems;

import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Optional;

/**
 * The OAuth tokens of each connected system: the current user's access and refresh tokens, and the
 * system-wide access token and its expiration.
 */
public interface ConnectedSystemExternalSystemService {
  Optional<String> getOAuthAccessToken(String connectedSystemUuid);

  Optional<String> getOAuthRefreshToken(String connectedSystemUuid);

  Optional<String> getOAuthSystemAccessToken(String connectedSystemUuid);

  Optional<String> getOAuthSystemAccessTokenExpiration(String connectedSystemUuid);

  void persistToken(String connectedSystemUuid, String accessToken, String expiresIn, String refreshToken)
      throws ObjectNotFoundException;

  void persistSystemToken(String connectedSystemUuid, String accessToken) throws ObjectNotFoundException;

  void persistSystemExpiration(String connectedSystemUuid, String expiration) throws ObjectNotFoundException;

  void clearTokens(String connectedSystemUuid);
}
