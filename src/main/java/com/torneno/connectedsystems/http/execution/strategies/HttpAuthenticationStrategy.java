package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.connectedsystems.http.execution.HttpRequest;

/**
 * For executing methods on an HttpRequest before the request is sent out. For example, if a bearer token needs
 * to be retrieved and used, execute code to set the header on the request
 *
 */
public interface HttpAuthenticationStrategy {

    /**
     * Leaves the request untouched, so nothing is added before it is sent.
     */
    HttpAuthenticationStrategy NO_AUTH_STRATEGY = (httpRequest) -> {};

    void addAuthenticationToRequest(HttpRequest httpRequest);

}
