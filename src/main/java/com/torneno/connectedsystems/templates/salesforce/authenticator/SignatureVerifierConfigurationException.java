package com.torneno.connectedsystems.templates.salesforce.authenticator;

/**
 * The signature could not be checked (no HMAC algorithm, unusable key).
 */
public class SignatureVerifierConfigurationException extends Exception {
  public SignatureVerifierConfigurationException(Exception cause) {
    super(cause.getMessage(), cause);
  }
}
