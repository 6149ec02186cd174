/*
 * Passes the response to the wrapped handler only for status 500 and above, so 4xx and other
 * responses go back unchanged for the caller to read. A null base accepts every response.
 */
package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandler;

import org.apache.http.HttpResponse;

class ServerErrorOnlySalesforceHttpResponseErrorHandler implements SalesforceHttpResponseErrorHandler {

  private SalesforceHttpResponseErrorHandler base;

  public ServerErrorOnlySalesforceHttpResponseErrorHandler(SalesforceHttpResponseErrorHandler base) {
    this.base = base;
  }

  @Override
  public void handle(HttpResponse response) {
    int statusCode = response.getStatusLine().getStatusCode();
    if (statusCode >= 500) {
      if (base != null) {
        base.handle(response);
      }
    }
  }
}
