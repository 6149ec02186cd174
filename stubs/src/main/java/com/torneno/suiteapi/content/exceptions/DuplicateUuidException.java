// Stand-in for the platform: the content store's DuplicateUuidException.
package com.torneno.suiteapi.content.exceptions;

public class DuplicateUuidException extends Exception {

    public DuplicateUuidException(String message) {
        super(message);
    }
}
