package com.torneno.connectedsystems.templates.salesforce.authenticator;

/**
 * Salesforce refused the username-password token request with an OAuth error, for example
 * "invalid_grant" / "authentication failure".
 */
public class SalesforceUpException extends Exception {
  private final String errorKey;
  private final String errorDescription;

  public SalesforceUpException(String errorKey, String errorDescription) {
    super(errorKey + ": " + errorDescription);
    this.errorKey = errorKey;
    this.errorDescription = errorDescription;
  }

  public String getErrorKey() {
    return errorKey;
  }

  public String getErrorDescription() {
    return errorDescription;
  }
}
