package com.torneno.connectedsystems.salesforce.client.exceptions;

/**
 * This concrete class extends {@link java.lang.Exception} and
 * is thrown when an invalid pagination request is encountered
 * while querying data.
 */
public class InvalidPaginationException extends Exception {

    /**
     * Checked, yet raised from handle() through SneakyThrowUtil without being declared.
     */
    public InvalidPaginationException(String message) {
        super(message);
    }

}
