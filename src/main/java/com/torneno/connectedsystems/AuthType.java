/*
 * Lists two authentication kinds: basic and OAuth client credentials.
 */
package com.torneno.connectedsystems;

public enum AuthType {
  BASIC,
  OAUTH_CLIENT_CREDENTIALS;
}
