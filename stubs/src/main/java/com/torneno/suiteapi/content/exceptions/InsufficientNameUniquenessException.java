// Stand-in for the platform: the content store's InsufficientNameUniquenessException.
package com.torneno.suiteapi.content.exceptions;

public class InsufficientNameUniquenessException extends Exception {

    public InsufficientNameUniquenessException(String message) {
        super(message);
    }
}
