package com.torneno.connectedsystems.metrics;

/**
 * A common interface for data logging implementations.
 */
public interface LoggingSink<T> {
    /**
     * Called once per data item. What happens to the item is up to the implementation.
     */
    void log(T data);
}
