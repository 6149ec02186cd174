package com.torneno.connectedsystems.salesforce.client.exceptions;

/***
 * An instance of this class represents an error occurred with Salesforce client where no response could be retrieved.
 * Usually this is due to an unavailability error when calling Salesforce services (connectivity issues). And can occur at any stage of the request communication with the Salesforce service.
 */
public class SalesforceNoResponseException extends RuntimeException {

  public SalesforceNoResponseException(String message) {
    super(message);
  }
  /**
   * Unchecked, so it passes out of the request helpers without being wrapped. Both 5xx responses
   * and connection timeouts surface as this type.
   */
  public SalesforceNoResponseException(String message, Throwable throwable) {
    super(message, throwable);
  }
  public SalesforceNoResponseException(Throwable throwable) {
    super(throwable);
  }
}
