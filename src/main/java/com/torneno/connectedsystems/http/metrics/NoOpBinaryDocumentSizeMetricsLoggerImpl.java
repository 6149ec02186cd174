/*
 * Implements the binary document size metrics logger with empty methods, so request and response
 * metrics calls are accepted and ignored wherever this implementation is used instead of the
 * logging one.
 */
package com.torneno.connectedsystems.http.metrics;

import com.torneno.connectedsystems.metrics.BinaryDocumentSizeMetricsLogger;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.Diagnostic;

/**
 * Does not capture any binary document size logging data.
 * */
public class NoOpBinaryDocumentSizeMetricsLoggerImpl implements BinaryDocumentSizeMetricsLogger {
    @Override
    public void logLargeBinaryDocRequestMetrics(Dictionary parameters, Diagnostic diagnostic) {}

    @Override
    public void logLargeBinaryDocResponseMetrics(Value<Dictionary> result, Diagnostic diagnostic) {}
}
