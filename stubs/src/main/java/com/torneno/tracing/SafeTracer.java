// Stand-in for the platform: the host's tracing library.
package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

/**
 * Tracing that never throws into its callers. Tags go to the innermost open span of the thread.
 */
public interface SafeTracer {
    /**
     * A child span when the thread already has an open span, otherwise a no-op span.
     */
    CloseableSpan createCloseableSpanIfParent(String operationName);

    void setTag(AllowedStringTags tag, String value);

    void setTag(String key, Number value);
}
