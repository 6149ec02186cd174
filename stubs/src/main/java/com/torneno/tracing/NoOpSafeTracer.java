// Stand-in for the platform: the host's tracing library.
package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

/**
 * A tracer that records nothing, for callers given no tracer.
 */
public final class NoOpSafeTracer implements SafeTracer {
    public static final NoOpSafeTracer INSTANCE = new NoOpSafeTracer();

    static final CloseableSpan NO_OP_SPAN = new CloseableSpan() {
        @Override
        public boolean isNoOp() {
            return true;
        }

        @Override
        public void close() {
        }
    };

    private NoOpSafeTracer() {
    }

    @Override
    public CloseableSpan createCloseableSpanIfParent(String operationName) {
        return NO_OP_SPAN;
    }

    @Override
    public void setTag(AllowedStringTags tag, String value) {
    }

    @Override
    public void setTag(String key, Number value) {
    }
}
