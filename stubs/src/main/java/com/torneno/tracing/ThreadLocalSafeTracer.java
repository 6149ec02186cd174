// Stand-in for the platform: the host's tracing library.
package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the open spans of each thread on a stack. The host opens a root span with
 * {@link #createCloseableSpan}; a finished span is written to the log with its duration and tags.
 */
public class ThreadLocalSafeTracer implements SafeTracer {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadLocalSafeTracer.class);

    private final ThreadLocal<Deque<Span>> openSpans = ThreadLocal.withInitial(ArrayDeque::new);

    public CloseableSpan createCloseableSpan(String operationName) {
        Span span = new Span(operationName);
        openSpans.get().push(span);
        return span;
    }

    @Override
    public CloseableSpan createCloseableSpanIfParent(String operationName) {
        if (openSpans.get().isEmpty()) {
            return NoOpSafeTracer.NO_OP_SPAN;
        }
        return createCloseableSpan(operationName);
    }

    @Override
    public void setTag(AllowedStringTags tag, String value) {
        setTagOnCurrent(tag.name(), value);
    }

    @Override
    public void setTag(String key, Number value) {
        setTagOnCurrent(key, value);
    }

    private void setTagOnCurrent(String key, Object value) {
        Span current = openSpans.get().peek();
        if (current != null) {
            current.tags.put(key, value);
        }
    }

    private final class Span implements CloseableSpan {
        private final String operationName;
        private final long startNanos = System.nanoTime();
        private final Map<String, Object> tags = new LinkedHashMap<>();

        private Span(String operationName) {
            this.operationName = operationName;
        }

        @Override
        public boolean isNoOp() {
            return false;
        }

        @Override
        public void close() {
            openSpans.get().remove(this);
            LOG.debug("span {} took {} us, tags {}", operationName, (System.nanoTime() - startNanos) / 1000, tags);
        }
    }
}
