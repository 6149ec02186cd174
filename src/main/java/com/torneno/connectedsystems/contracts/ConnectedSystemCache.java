/*
 * Declares a cache of connected system data with Optional lookups, insertion, single removal and
 * full clearing.
 */
package com.torneno.connectedsystems.contracts;

import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Optional;

public interface ConnectedSystemCache {
    public Optional<ConnectedSystemData> get(Object key);

    public void put(ConnectedSystemData cs);

    public void remove(Object key);

    public void clear() ;
}
