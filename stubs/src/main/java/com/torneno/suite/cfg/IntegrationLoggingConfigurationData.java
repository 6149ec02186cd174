// Stand-in for the platform: integration logging settings (integration.logging.http: NONE, METADATA or FULL).
package com.torneno.suite.cfg;

import com.torneno.integration.logging.HttpRequestResponseLoggingType;
import com.torneno.suite.host.HostSettings;

import java.util.Locale;

public class IntegrationLoggingConfigurationData {
  public HttpRequestResponseLoggingType getHttpLoggingType() {
    return HttpRequestResponseLoggingType.valueOf(
        HostSettings.get("integration.logging.http", "NONE").trim().toUpperCase(Locale.ROOT));
  }
}
