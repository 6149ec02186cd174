package com.torneno.connectedsystems.templates.datasource;

// Used for the authentication method/style dropdown
public enum AuthType {
  /**
   * Values are stored by name and read back with valueOf. A saved name that no longer matches
   * falls back to BASIC.
   */
  BASIC, OAUTH_CLIENT_CREDENTIALS
}
