// Stand-in for the platform: the content store's InvalidTypeMaskException.
package com.torneno.suiteapi.content.exceptions;

public class InvalidTypeMaskException extends Exception {

    public InvalidTypeMaskException(String message) {
        super(message);
    }
}
