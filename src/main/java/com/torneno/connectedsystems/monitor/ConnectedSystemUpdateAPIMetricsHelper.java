package com.torneno.connectedsystems.monitor;

import com.torneno.connectedsystems.ConnectedSystem;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Each audit and metrics call catches its own exceptions; logFailureMetrics accepts a null
 * connectedSystem, logSuccessMetrics does not.
 */
public final class ConnectedSystemUpdateAPIMetricsHelper {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemUpdateAPIMetricsHelper.class);

  private ConnectedSystemUpdateAPIMetricsHelper() {
  }

  /**
   * Log anything that should be run on a failure to update the connected system. This
   * includes audit logging and performance metrics.
   * @param csUuid - uuid of the connected system intended to be updated
   * @param connectedSystem - Connected system object that was updated (could be null if failed)
   * @param httpStatusCode - HttpStatus code of the failure
   */
  public static void logFailureMetrics(String csUuid, ConnectedSystem connectedSystem, int httpStatusCode) {
    // Audit logging
    ConnectedSystemUpdateAPIAuditLogger.logFailureEvent(connectedSystem, csUuid);
    // Update performance metrics
    ConnectedSystemUpdateAPIPerformanceMetricsLogger.logFailure();
    // Update status metrics
    ConnectedSystemUpdateAPIPerformanceMetricsLogger.incStatusCounter(httpStatusCode);
  }

  /**
   * Log anything that should be run on successful update of the connected system. This
   * includes audit logging, performance metrics and product metrics.
   * @param csUuid - uuid of the connected system intended to be updated
   * @param request - The Updated values sent for this system when updating
   * @param connectedSystem - Connected system object that was updated
   */
  public static void logSuccessMetrics(String csUuid, Map<String, Object> request, ConnectedSystem connectedSystem) {
    // request and connectedSystem must be non-null: request here, connectedSystem for the
    // integration type below, which no try guards. Only field names are logged, not their values.
    LOG.debug("Connected system fields [{}] updated for uuid [{}]", request.keySet(), csUuid);

    // Audit logging
    ConnectedSystemUpdateAPIAuditLogger.logSuccessEvent(connectedSystem);
    // Update performance metrics - duration of request
    ConnectedSystemUpdateAPIPerformanceMetricsLogger.logSuccess();
    // Update status metrics
    ConnectedSystemUpdateAPIPerformanceMetricsLogger.incStatusCounter(HttpStatus.OK.value());
    // Product metrics
    ConnectedSystemProductMetricsLogger.logEvent(connectedSystem.getIntegrationType());
  }
}
