// Stand-in for the platform: the monitoring settings ("monitoring.*" in the host's settings).
package com.torneno.common.monitoring;

import com.torneno.suite.host.HostSettings;

public class MonitoringConfiguration {
  /** How often the connected-system metrics are logged (default: hourly). */
  public long getConnectedSystemMetricsPeriodMs() {
    return Long.parseLong(HostSettings.get("monitoring.connectedSystemMetricsPeriodMs", "3600000"));
  }
}
