// Stand-in for the platform: the kinds of monitoring collectors, each with its trace log.
package com.torneno.common.monitoring;

import org.apache.log4j.Logger;

public enum AggregatedDataCollectorType {
  CST_PLUGIN_TIMING("com.talsatra.trace.cst-plugin"),
  INTEGRATION("com.talsatra.trace.integration");

  private final String traceLoggerName;

  AggregatedDataCollectorType(String traceLoggerName) {
    this.traceLoggerName = traceLoggerName;
  }

  public Logger getTraceLogger() {
    return Logger.getLogger(traceLoggerName);
  }
}
