/*
 * Checked exception carrying an int status code, caught by both WSDL clients.
 */
package com.torneno.connectedsystems.templates.blueprism.action;

public class MissingWsdlException extends Exception {

  private final int statusCode;

  public MissingWsdlException(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
