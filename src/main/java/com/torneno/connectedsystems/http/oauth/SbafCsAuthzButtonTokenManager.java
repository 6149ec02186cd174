/*
 * Declares two operations: one keyed by UUID and username, one by name and message.
 */
package com.torneno.connectedsystems.http.oauth;

public interface SbafCsAuthzButtonTokenManager {
  void retrieveAndPersistToken(String csUuid, String username);
  void saveError(String csName, String message);
}
