// Stand-in for the platform: the host's data client.
package com.talsatra.data.client;

/**
 * A claim on the data client's capacity, held until closed.
 */
public interface Reservation extends AutoCloseable {
    @Override
    void close();
}
