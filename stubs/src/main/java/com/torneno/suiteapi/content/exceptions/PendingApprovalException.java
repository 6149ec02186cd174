// Stand-in for the platform: the content store's PendingApprovalException.
package com.torneno.suiteapi.content.exceptions;

public class PendingApprovalException extends Exception {

    public PendingApprovalException(String message) {
        super(message);
    }
}
