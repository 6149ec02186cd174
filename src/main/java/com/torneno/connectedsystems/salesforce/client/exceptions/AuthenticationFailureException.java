/*
 * Checked exception raised when a Salesforce access token cannot be obtained, carrying either a
 * cause or a message.
 */
package com.torneno.connectedsystems.salesforce.client.exceptions;

public class AuthenticationFailureException extends Exception {

  public AuthenticationFailureException(Throwable t) {
    super(t);
  }

  public AuthenticationFailureException(String msg) {
    super(msg);
  }
}
