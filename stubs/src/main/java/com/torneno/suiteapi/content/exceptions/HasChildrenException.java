// Stand-in for the platform: the content store's HasChildrenException (content that still holds
// other content cannot be removed).
package com.torneno.suiteapi.content.exceptions;

public class HasChildrenException extends Exception {

    public HasChildrenException(String message) {
        super(message);
    }
}
