/*
 * Assembles an execution strategy from three separate parts (authentication, retry and result) and
 * forwards each interface call to the matching part without adding logic of its own. The parts are
 * fixed at construction, and none of them is checked for null.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class CompositeHttpExecutionStrategy implements HttpExecutionStrategy {

    private final HttpAuthenticationStrategy authenticationStrategy;
    private final HttpRetryStrategy retryStrategy;
    private final HttpResultStrategy resultStrategy;

    /**
     * Authentication-only case: retry is NO_RETRY_STRATEGY and the result part is
     * DEFAULT_RESULT_STRATEGY. As a result, returnConnectedSystem comes from that default even
     * when the authentication part also implements HttpResultStrategy.
     */
    public CompositeHttpExecutionStrategy(HttpAuthenticationStrategy httpAuthenticationStrategy) {
        this(httpAuthenticationStrategy, HttpRetryStrategy.NO_RETRY_STRATEGY, HttpResultStrategy.DEFAULT_RESULT_STRATEGY);
    }

    public CompositeHttpExecutionStrategy(HttpAuthenticationStrategy authenticationStrategy, HttpRetryStrategy retryStrategy, HttpResultStrategy resultStrategy) {
        this.authenticationStrategy = authenticationStrategy;
        this.retryStrategy = retryStrategy;
        this.resultStrategy = resultStrategy;
    }

    @Override
    public void addAuthenticationToRequest(HttpRequest httpRequest) {
        authenticationStrategy.addAuthenticationToRequest(httpRequest);
    }

    @Override
    public HttpResponse retryIfRequired(HttpResponse httpResponse, Integer connectionTimeoutMillis) throws IOException, TalsatraException {
        return retryStrategy.retryIfRequired(httpResponse, connectionTimeoutMillis);
    }

    @Override
    public boolean returnConnectedSystem() {
        return resultStrategy.returnConnectedSystem();
    }
}
