package com.torneno.connectedsystems.http.execution.strategies;

/**
 * Designates a strategy for executing the inbound resource request. This is the "strategy" in the strategy design
 * pattern.
 *
 */
public interface HttpExecutionStrategy extends HttpAuthenticationStrategy, HttpRetryStrategy, HttpResultStrategy {

    /**
     * Built from the three defaults: no credentials added, responses passed through unchanged,
     * result flag false.
     */
    HttpExecutionStrategy DEFAULT_EXECUTION_STRATEGY =
            new CompositeHttpExecutionStrategy(HttpAuthenticationStrategy.NO_AUTH_STRATEGY,
                    HttpRetryStrategy.NO_RETRY_STRATEGY, HttpResultStrategy.DEFAULT_RESULT_STRATEGY);
}
