/*
 * Adds API-key authentication to an outgoing request by passing a prebuilt APIConfiguration to the
 * request's own configureAPIKey method; the strategy only holds that configuration and a parameter
 * converter, and does no lookup or decryption itself.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.HttpRequest;

public class APIKeyAuthenticationStrategy implements HttpAuthenticationStrategy {

    private final APIConfiguration apiConfiguration;
    private final HttpRequestParameterConverter parameterConverter;

    public APIKeyAuthenticationStrategy(final APIConfiguration apiConfiguration,
                                        final HttpRequestParameterConverter parameterConverter) {
        this.apiConfiguration = apiConfiguration;
        this.parameterConverter = parameterConverter;
    }

    @Override
    public void addAuthenticationToRequest(final HttpRequest httpRequest) {
        httpRequest.configureAPIKey(apiConfiguration);
    }
}
