package com.torneno.connectedsystems.http.execution.pipeline.logging;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.converter.DiagnosticTimeConverter;
import com.torneno.core.monitoring.Diagnostic;

/**
 * Turns an expression evaluation diagnostic into a total time and records it under one of two
 * aggregated metric keys. The two public methods share the same calculation and differ only in the
 * key: request timing goes to the HTTP body document key, and response timing goes to the response
 * body binary key. The key strings match those in the interface javadoc, so renaming one means
 * changing both places.
 */
public class HttpIntegrationDocumentProductMetricsLoggerImpl implements HttpIntegrationDocumentProductMetricsLogger {

  public static final String EXEC_TIME_BINARY_DOCUMENT_SIZE_EXCEEDED_75MB_KEY = "integration.execution.output.responseBody.binary.docSizeOver75MBResponseTimeMs";
  public static final String EXEC_LARGE_BINARY_DOCUMENT_PAYLOAD_REQUEST_TIME_KEY = "integration.execution.[system.http].body.document.docSizeOver75MBRequestTimeMs";

  @Override
  public void logTimingForLargeBinaryDocRequests(Diagnostic hseExpressionEvaluationDiagnostic) {
    int totalTime = getTotalTime(hseExpressionEvaluationDiagnostic);
    ProductMetricsAggregatedDataCollector.recordData(EXEC_LARGE_BINARY_DOCUMENT_PAYLOAD_REQUEST_TIME_KEY, totalTime);
  }

  @Override
  public void logTimingForLargeBinaryDocResponses(Diagnostic hseExpressionEvaluationDiagnostic) {
    int totalTime = getTotalTime(hseExpressionEvaluationDiagnostic);
    ProductMetricsAggregatedDataCollector.recordData(EXEC_TIME_BINARY_DOCUMENT_SIZE_EXCEEDED_75MB_KEY, totalTime);
  }

  private int getTotalTime(Diagnostic hseExpressionEvaluationDiagnostic) {
    // The converter receives the end time first and the start time second; swapping them changes
    // what is passed for each role.
    return DiagnosticTimeConverter.calculateTotalExpressionEvaluationTiming(DiagnosticTimeConverter.getOverallEndTime(hseExpressionEvaluationDiagnostic),
        DiagnosticTimeConverter.getOverallStartTime(hseExpressionEvaluationDiagnostic));
  }
}
