package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * For executing methods on an HttpResponse after it has already been sent out. For example, if a request
 * is unauthorized, the strategy will decide whether to retry the request with a new access token.
 *
 */
public interface HttpRetryStrategy {

    /**
     * Returns the given response unchanged and ignores the timeout, so nothing is ever sent again.
     */
    HttpRetryStrategy NO_RETRY_STRATEGY = (httpResponse, connectionTimeoutMillis) -> httpResponse;

    /**
     * An implementation may send the request again and return that new response in place of the
     * given one.
     */
    HttpResponse retryIfRequired(HttpResponse httpResponse, Integer connectionTimeoutMillis) throws IOException, TalsatraException;

}
