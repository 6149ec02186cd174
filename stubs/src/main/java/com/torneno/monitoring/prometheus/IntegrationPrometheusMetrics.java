// Stand-in for the platform: the Prometheus metrics of integration calls (times and outcomes).
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class IntegrationPrometheusMetrics {
  private static final Histogram TIMES = Histogram.build("talsatra_integration_time_ms", "Integration call times by stage (ms)")
      .labelNames("stage").buckets(10, 50, 100, 500, 1000, 5000, 30000).register();
  private static final Counter CALLS = Counter.build("talsatra_integration_calls_total", "Integration calls by outcome")
      .labelNames("outcome").register();

  private IntegrationPrometheusMetrics() {
  }

  public static void logIntegrationResponseTime(long ms) {
    TIMES.labels("total").observe(ms);
  }

  public static void logIntegrationPrepareTime(long ms) {
    TIMES.labels("prepare").observe(ms);
  }

  public static void logIntegrationExecuteTime(long ms) {
    TIMES.labels("execute").observe(ms);
  }

  public static void logIntegrationTransformTime(long ms) {
    TIMES.labels("transform").observe(ms);
  }

  public static void incrementIntegrationSuccessCount() {
    CALLS.labels("success").inc();
  }

  public static void incrementIntegrationErrorCount() {
    CALLS.labels("error").inc();
  }

  public static void incrementIntegrationTimeoutCount() {
    CALLS.labels("timeout").inc();
  }
}
