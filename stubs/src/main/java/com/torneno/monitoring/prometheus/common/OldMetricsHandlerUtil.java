// Stand-in for the platform: help-text suffix naming a Prometheus metric's full name, which older
// dashboards knew under another name.
package com.torneno.monitoring.prometheus.common;

public final class OldMetricsHandlerUtil {

  private OldMetricsHandlerUtil() {
  }

  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    return " (" + namespace + "_" + subsystem + "_" + name + ")";
  }
}
