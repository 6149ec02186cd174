/*
 * Checked exception that BulkQueryJobCreator throws when a bulk query job fails or is aborted.
 */
package com.torneno.connectedsystems.salesforce.client.exceptions;

public class JobCreationFailureException extends Exception {
    public JobCreationFailureException(String message) {
        super(message);
    }
}
