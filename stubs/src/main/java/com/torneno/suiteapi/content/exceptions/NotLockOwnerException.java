// Stand-in for the platform: the content store's NotLockOwnerException.
package com.torneno.suiteapi.content.exceptions;

public class NotLockOwnerException extends Exception {

    public NotLockOwnerException(String message) {
        super(message);
    }
}
