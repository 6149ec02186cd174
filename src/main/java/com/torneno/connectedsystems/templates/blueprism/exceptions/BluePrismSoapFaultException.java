/*
 * Checked exception whose only content is its constructor message.
 */
package com.torneno.connectedsystems.templates.blueprism.exceptions;

public class BluePrismSoapFaultException extends Exception {

  public BluePrismSoapFaultException(String message) {
    super(message);
  }
}
