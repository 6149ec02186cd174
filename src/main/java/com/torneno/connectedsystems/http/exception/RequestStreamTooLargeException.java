/*
 * Stream-too-large exception for requests that always reports the error code "streamTooLarge",
 * with or without a message.
 */
package com.torneno.connectedsystems.http.exception;

public class RequestStreamTooLargeException extends HttpStreamTooLargeException {

    public RequestStreamTooLargeException() {}

    public RequestStreamTooLargeException(String message) {
        super(message);
    }

    @Override
    public String getErrorCode() {
        return "streamTooLarge";
    }
}
