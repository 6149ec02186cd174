/*
 * Holds fixed basic-auth credentials and a preemptive flag, and passes all three unchanged to the
 * request's configureBasicAuth each time authentication is added.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.connectedsystems.http.execution.HttpRequest;

public class BasicAuthStrategy implements HttpAuthenticationStrategy {

    private final String username;
    private final String password;
    private final boolean isPreemptive;

    public BasicAuthStrategy(String username, String password, boolean isPreemptive) {
        this.username = username;
        this.password = password;
        this.isPreemptive = isPreemptive;
    }

    @Override
    public void addAuthenticationToRequest(HttpRequest httpRequest) {
        httpRequest.configureBasicAuth(username, password, isPreemptive);
    }
}
