/*
 * Declares a single operation keyed by connected system UUID and username, which can throw
 * OAuthSamlException.
 */
package com.torneno.connectedsystems.http.oauth;

public interface OAuthSamlTokenHandler {
  void retrieveAndPersistToken(String consumingConnectedSystemUuid, String username) throws OAuthSamlException;
}
