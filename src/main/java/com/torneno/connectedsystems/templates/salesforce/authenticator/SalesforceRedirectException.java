package com.torneno.connectedsystems.templates.salesforce.authenticator;

/**
 * The token request was answered with a redirect, which usually means the instance URL names the
 * wrong host.
 */
public class SalesforceRedirectException extends Exception {
  private final String redirectLocation;

  public SalesforceRedirectException(String redirectLocation) {
    super("Redirected to " + redirectLocation);
    this.redirectLocation = redirectLocation;
  }

  public String getRedirectLocation() {
    return redirectLocation;
  }
}
