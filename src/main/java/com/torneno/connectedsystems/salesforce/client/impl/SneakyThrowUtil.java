package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.connectedsystems.salesforce.client.exceptions.InvalidPaginationException;

/**
 * This class helps hide a checked exception from the class definition signature
 * on Interface methods that were overridden and not hidden.
 */
final class SneakyThrowUtil {
    // Make the constructor private so we cannot instantiate an object of this class.
    private SneakyThrowUtil() {

    }

    /**
     * The cast to E is erased, so the checked exception is rethrown unchanged while callers infer
     * an unchecked E and need no throws clause.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Throwable> void sneakyThrowInvalidPaginationException(InvalidPaginationException e) throws E {
        throw (E) e;
    }

}
