/*
 * Turns a body-size threshold exception into HTTP error info whose error code is the bundle key
 * the exception carries.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.HttpBodySizeThresholdExceededException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.spring.ServiceContextProvider;

public class HttpBodyTooLargeErrorInfoProvider implements HttpErrorInfoProvider {

    private final ServiceContextProvider contextProvider;

    public HttpBodyTooLargeErrorInfoProvider(ServiceContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public HttpErrorInfo getHttpErrorInfo(String endpoints, Exception e) {
        if (e instanceof HttpBodySizeThresholdExceededException) {
            HttpBodySizeThresholdExceededException httpBodyException = (HttpBodySizeThresholdExceededException) e;
            // No tokens and no exception are passed, so the message gets no placeholder values and
            // the detail falls back to the no-details text.
            return new HttpErrorInfo(contextProvider.get(), httpBodyException.getBundleKey(),null);
        }
        // Any other exception type is rejected.
        throw new IllegalArgumentException("Exception must be of type HttpBodyException");
    }
}
