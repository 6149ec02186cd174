package com.torneno.connectedsystems.http.exception;

/**
 * Exception thrown when an integration times out.
 */
public class IntegrationTimeoutException extends Exception {
}
