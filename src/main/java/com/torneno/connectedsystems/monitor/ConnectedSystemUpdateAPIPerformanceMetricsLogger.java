/*
 * Records Prometheus metrics for the Connected System Update API: a latency histogram labeled by
 * outcome and a counter labeled by HTTP status code. setStartTime must run earlier in the same
 * request, storing the start time as a request attribute; logSuccess or logFailure later reads it
 * back to compute elapsed milliseconds. Recording errors are caught and logged at debug level
 * rather than thrown.
 */
package com.torneno.connectedsystems.monitor;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.time.Clock;

import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Collects and publishes performance metrics related to the CS Update API using Prometheus
 *
 */
public final class ConnectedSystemUpdateAPIPerformanceMetricsLogger {
  private static final String TALSATRA_NAMESPACE = "talsatra";
  private static final String CONN_SYS_UPDATE_API_SUBSYSTEM = "connected_system_update_api";

  private static final String REQ_START_TIME_ATTR = "startTimeMs";

  private static final Logger LOGGER = Logger.getLogger(ConnectedSystemUpdateAPIPerformanceMetricsLogger.class);

  // Elapsed time in milliseconds.
  private static final double[] CONN_SYS_UPDATE_API_ELAPSED_TIME_BUCKETS_MS = new double[] {
      50.0,
      100.0,
      250.0,
      500.0,
      1000.0,
      3000.0,
      5000.0,
      10000.0
  };

  /**
   * Registered once at class load in the default registry; buckets are cumulative, so a 320 ms
   * observation counts toward the 500 bucket and every larger one.
   */
  private static final Histogram CONN_SYS_UPDATE_API_TIMES = Histogram.build()
      .namespace(TALSATRA_NAMESPACE)
      .subsystem(CONN_SYS_UPDATE_API_SUBSYSTEM)
      .name("latency_ms")
      .labelNames("status")
      .buckets(CONN_SYS_UPDATE_API_ELAPSED_TIME_BUCKETS_MS)
      .help("Time taken to process connected system update API request in milliseconds.")
      .register();

  private static final Counter httpStatusCounter = Counter.build()
      .namespace(TALSATRA_NAMESPACE)
      .subsystem(CONN_SYS_UPDATE_API_SUBSYSTEM)
      .name("response_status")
      .help("Number of requests by " + OldMetricsHandlerUtil.provideRenameSuffix(TALSATRA_NAMESPACE, CONN_SYS_UPDATE_API_SUBSYSTEM, "response_status"))
      .labelNames("statusCode")
      .register();

  private ConnectedSystemUpdateAPIPerformanceMetricsLogger() {
  }

  public static void logSuccess() {
    logMetrics(ConnectedSystemUpdateAPIAuditEventStatus.UPDATED_SUCCESS.getName());
  }

  public static void logFailure() {
    logMetrics(ConnectedSystemUpdateAPIAuditEventStatus.UPDATED_FAILURE.getName());
  }

  private static void logMetrics(String status) {
    try {
      // For example, a start of 1000 and a current time of 1320 gives 320 ms. If setStartTime was
      // never called, the attribute is null and unboxing throws, so nothing is observed.
      long elapsedTimeInMs = Clock.systemUTC().millis() - getStartTime();
      CONN_SYS_UPDATE_API_TIMES.labels(status).observe(elapsedTimeInMs);
    } catch (Exception e) {
      LOGGER.debug("Failure when logging performance metrics", e);
    }
  }

  public static void incStatusCounter(int statusCode) {
    try {
      // Each distinct code, such as 200 or 404, gets its own label series.
      httpStatusCounter.labels(String.valueOf(statusCode)).inc();
    } catch (Exception e) {
      LOGGER.debug("Failure when logging performance counter metrics", e);
    }
  }

  /**
   * Stores the current UTC epoch milliseconds on the request; calling it again overwrites the
   * earlier start.
   */
  public static void setStartTime() {
    ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
        .getRequest()
        .setAttribute(REQ_START_TIME_ATTR, Clock.systemUTC().millis());
  }

  private static long getStartTime() {
    return (long) ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
        .getRequest()
        .getAttribute(REQ_START_TIME_ATTR);
  }
}
