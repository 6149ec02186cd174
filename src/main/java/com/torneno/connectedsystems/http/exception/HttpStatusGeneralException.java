package com.torneno.connectedsystems.http.exception;

/**
 * Exception for an HTTP status that no more specific status exception covers.
 */
public class HttpStatusGeneralException extends Exception {
    private final String statusLine;

    public HttpStatusGeneralException(String message, String statusLine) {
        super(message);
        this.statusLine = statusLine;
    }

    public String getStatusLine() {
        return statusLine;
    }
}
