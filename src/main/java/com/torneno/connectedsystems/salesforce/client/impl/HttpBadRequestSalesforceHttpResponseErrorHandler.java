/*
 * Error handler for Salesforce HTTP responses that turns a 400 status into an
 * InvalidPaginationException. The exception message is built from an optional prefix plus the
 * Salesforce errors read from the response, and SneakyThrowUtil throws it even though handle
 * declares no checked exception. Any other status goes to the wrapped base handler, so handlers
 * can be chained.
 */
package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.connectedsystems.salesforce.client.SalesforceHttpResponseErrorHandler;
import com.torneno.connectedsystems.salesforce.client.exceptions.InvalidPaginationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class HttpBadRequestSalesforceHttpResponseErrorHandler implements SalesforceHttpResponseErrorHandler {
    private final String errorMessagePrefixIfValidationFailed;
    private SalesforceHttpResponseErrorHandler base;

    public HttpBadRequestSalesforceHttpResponseErrorHandler(SalesforceHttpResponseErrorHandler base) {
        this("", base);
    }

    public HttpBadRequestSalesforceHttpResponseErrorHandler(String errorMessagePrefixIfValidationFailed, SalesforceHttpResponseErrorHandler base) {
        this.base = base;
        this.errorMessagePrefixIfValidationFailed = errorMessagePrefixIfValidationFailed;
    }

    @Override
    public void handle(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        String errorMessage = errorMessagePrefixIfValidationFailed;
        if (statusCode == HttpStatus.SC_BAD_REQUEST) { //400
            errorMessage = SalesforceHttpResponseErrorHandler.appendSalesforceErrorsToMessage(errorMessage, response);
            // The throw leaves the method, so the base handler never sees a 400 response.
            SneakyThrowUtil.sneakyThrowInvalidPaginationException(new InvalidPaginationException(errorMessage));
        }
        // A null base ends the chain, so a response with any status other than 400 then passes
        // through without effect.
        if (base != null) {
            base.handle(response);
        }
    }
}
