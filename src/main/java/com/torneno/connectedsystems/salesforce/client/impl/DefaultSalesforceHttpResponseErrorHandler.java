/*
 * Turns a Salesforce HTTP response into an exception unless its status is 2xx. It picks the
 * exception type by status class and builds the message from a fixed prefix plus whatever
 * appendSalesforceErrorsToMessage adds from the response.
 */
package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandler;
import com.torneno.connectedsystems.salesforce.client.exceptions.SalesforceNoResponseException;

import org.apache.http.HttpResponse;

class DefaultSalesforceHttpResponseErrorHandler implements SalesforceHttpResponseErrorHandler {

  private final String errorMessageToUseIfValidationFailed;

  public DefaultSalesforceHttpResponseErrorHandler(String errorMessageToUseIfValidationFailed) {
    this.errorMessageToUseIfValidationFailed = errorMessageToUseIfValidationFailed;
  }

  @Override
  public void handle(HttpResponse response) {
    String errorMessage = this.errorMessageToUseIfValidationFailed;

    int statusCode = response.getStatusLine().getStatusCode();

    if (statusCode >= 200 && statusCode < 300) {
      return;
    }

    errorMessage = SalesforceHttpResponseErrorHandler.appendSalesforceErrorsToMessage(errorMessage, response);
    // Status 500 and above throw SalesforceNoResponseException; any other status outside 2xx, such
    // as 404 or a 3xx redirect, throws a plain RuntimeException with the same message.
    if (statusCode >= 500) {
      throw new SalesforceNoResponseException(errorMessage);
    }
    throw new RuntimeException(errorMessage);
  }
}
