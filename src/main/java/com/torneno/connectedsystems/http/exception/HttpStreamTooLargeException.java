package com.torneno.connectedsystems.http.exception;

import java.io.IOException;

/**
 * Abstract class for handling errors caused by request or response
 * streams being too large.
 */
public abstract class HttpStreamTooLargeException extends IOException {

    public HttpStreamTooLargeException() {}

    public HttpStreamTooLargeException(String message) {
        super(message);
    }

    /**
     * Each subclass supplies its own error code string.
     */
    public abstract String getErrorCode();
}
