// Stand-in for the platform: the host's tracing library.
package com.torneno.tracing;

/**
 * A span that ends when closed. A no-op span records nothing.
 */
public interface CloseableSpan extends AutoCloseable {
    boolean isNoOp();

    @Override
    void close();
}
