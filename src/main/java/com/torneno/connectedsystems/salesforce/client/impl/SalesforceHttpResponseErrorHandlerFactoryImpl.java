/*
 * Creates the two response handlers the HTTP client uses. One rejects every status outside 2xx
 * using the given message prefix; the other passes only 5xx responses on to a wrapped handler and
 * leaves other statuses unchecked.
 */
package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandler;
import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandlerFactory;

public class SalesforceHttpResponseErrorHandlerFactoryImpl implements SalesforceHttpResponseErrorHandlerFactory {
  @Override
  public SalesforceHttpResponseErrorHandler getDefaultHandler(String errorMessagePrefixIfValidationFailed) {
    return new DefaultSalesforceHttpResponseErrorHandler(errorMessagePrefixIfValidationFailed);
  }

  @Override
  public SalesforceHttpResponseErrorHandler getServerErrorForceHandler(SalesforceHttpResponseErrorHandler base) {
    return new ServerErrorOnlySalesforceHttpResponseErrorHandler(base);
  }
}
