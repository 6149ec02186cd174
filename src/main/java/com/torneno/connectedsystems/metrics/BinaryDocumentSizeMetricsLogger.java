/*
 * Declares two logging hooks, one taking a request Dictionary and one a response Value wrapping a
 * Dictionary, both with a Diagnostic.
 */
package com.torneno.connectedsystems.metrics;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.Diagnostic;

public interface BinaryDocumentSizeMetricsLogger {
  void logLargeBinaryDocRequestMetrics(Dictionary integrationObj, Diagnostic diagnostic);

  void logLargeBinaryDocResponseMetrics(Value<Dictionary> responseObj, Diagnostic diagnostic);
}
