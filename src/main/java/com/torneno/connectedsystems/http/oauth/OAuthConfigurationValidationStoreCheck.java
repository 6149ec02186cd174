package com.torneno.connectedsystems.http.oauth;

/**
 * Gives callers only a yes or no per connected system UUID.
 */
public interface OAuthConfigurationValidationStoreCheck {

  /**
   * Check to see if there is already an existing oauth configuration that has been stored for the
   * provided connected system.
   *
   * @return true if there is, false otherwise
   */
  public boolean doesOAuthConfigurationExist(String connectedSystemUuid);
}
