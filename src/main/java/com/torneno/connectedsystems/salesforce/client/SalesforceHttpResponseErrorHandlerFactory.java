/*
 * Creates response error handlers: a default one built from a fallback message, and one built
 * around a delegate handler.
 */
package com.torneno.connectedsystems.salesforce.client;

public interface SalesforceHttpResponseErrorHandlerFactory {
    SalesforceHttpResponseErrorHandler getDefaultHandler(String defaultErrorMessage);

    SalesforceHttpResponseErrorHandler getServerErrorForceHandler(SalesforceHttpResponseErrorHandler delegateHandler);

}
