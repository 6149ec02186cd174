/*
 * Returns the ServiceContext that carries the current locale and time zone.
 */
package com.torneno.connectedsystems.templateframework.functions;

public interface ServiceContextProvider {
    ServiceContext get();
}
