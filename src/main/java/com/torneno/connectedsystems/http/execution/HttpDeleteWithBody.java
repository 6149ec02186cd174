/*
 * Represents an HTTP DELETE request that can carry an entity body, which Apache's own delete
 * request class does not allow.
 */
package com.torneno.connectedsystems.http.execution;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Enable HTTP Delete with body by adding a HttpEntityEnclosingRequestBase
 */
@Contract(threading = ThreadingBehavior.UNSAFE)
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public static final String METHOD_NAME = "DELETE";

    /**
     * Returning DELETE here makes the client send this entity-enclosing request with the DELETE
     * verb.
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
