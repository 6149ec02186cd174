package com.torneno.connectedsystems.templates.salesforce.authenticator;

/**
 * The signature of the token response does not match the client secret.
 */
public class InvalidSignatureException extends Exception {
  public InvalidSignatureException() {
    super("The signature of the token response is not valid");
  }
}
