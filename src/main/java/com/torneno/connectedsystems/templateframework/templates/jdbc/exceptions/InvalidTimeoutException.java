/*
 * Checked exception that keeps the maximum timeout given at construction, alongside a resource key
 * for its localized text.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions;

public class InvalidTimeoutException extends Exception {
    public static final String RESOURCE_KEY = "invalidTimeout";

    private final int maxTimeout;
    public InvalidTimeoutException(int maxTimeout) {
        this.maxTimeout = maxTimeout;
    }

    public int getMaxTimeout() {
        return maxTimeout;
    }
}
