/*
 * Declares one lookup that returns a set of connected system UUIDs or throws OAuthSamlException.
 */
package com.torneno.connectedsystems.http.oauth;

import java.util.Set;

public interface OAuthSamlAuthGrantConnectedSystemRetriever {
  Set<String> getAllOAuthSamlConnectedSystemsUuids() throws OAuthSamlException;
}
