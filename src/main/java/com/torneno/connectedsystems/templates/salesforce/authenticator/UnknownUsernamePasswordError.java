package com.torneno.connectedsystems.templates.salesforce.authenticator;

/**
 * The token request failed with a status and body that carry no OAuth error.
 */
public class UnknownUsernamePasswordError extends Exception {
  private final int statusCode;
  private final String body;

  public UnknownUsernamePasswordError(int statusCode, String body) {
    super("HTTP " + statusCode + ": " + body);
    this.statusCode = statusCode;
    this.body = body;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getBody() {
    return body;
  }
}
