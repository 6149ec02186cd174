/*
 * Records timings for large binary documents, with one method for the request direction and one
 * for the response direction; each javadoc names the metric key used.
 */
package com.torneno.connectedsystems.http.execution.pipeline.logging;

import com.torneno.core.monitoring.Diagnostic;

public interface HttpIntegrationDocumentProductMetricsLogger {

  /**
   * <pre>
   * integration.execution.[system.http].body.document.docSizeOver75MBRequestTimeMs
   * </pre>
   */
  void logTimingForLargeBinaryDocRequests(Diagnostic hseExpressionEvaluationDiagnostic);

  /**
   * <pre>
   * integration.execution.output.responseBody.binary.docSizeOver75MBResponseTimeMs
   * </pre>
   */
  void logTimingForLargeBinaryDocResponses(Diagnostic hseExpressionEvaluationDiagnostic);
}
