// Stand-in for the platform: the content store's ContentExpiredException.
package com.torneno.suiteapi.content.exceptions;

public class ContentExpiredException extends Exception {

    public ContentExpiredException(String message) {
        super(message);
    }
}
