package com.torneno.connectedsystems.templates.salesforce.authenticator;

/**
 * The proxy answered the token request with 407.
 */
public class ProxyAuthenticationRequiredException extends Exception {
  public ProxyAuthenticationRequiredException() {
    super("Proxy authentication required");
  }
}
