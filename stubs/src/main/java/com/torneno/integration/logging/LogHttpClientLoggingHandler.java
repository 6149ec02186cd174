// Stand-in for the platform: logs integration HTTP traffic to the log4j category
// "com.torneno.integration.logging.http", as the integration logging setting asks (METADATA: request
// line and status; FULL: also the headers).
package com.torneno.integration.logging;

import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.suite.cfg.IntegrationLoggingConfigurationData;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class LogHttpClientLoggingHandler implements HttpClientLoggingHandler {
  private static final Logger LOG = Logger.getLogger("com.torneno.integration.logging.http");

  private final IntegrationLoggingConfigurationData configuration;

  public LogHttpClientLoggingHandler(IntegrationLoggingConfigurationData configuration) {
    this.configuration = configuration;
  }

  @Override
  public void addLoggingInterceptors(ConnectedSystemData connectedSystemData, TalsatraHttpClientBuilderLoggingWrapper builder) {
    HttpRequestResponseLoggingType type = configuration.getHttpLoggingType();
    if (type == HttpRequestResponseLoggingType.NONE) {
      return;
    }
    String system = connectedSystemData == null ? "-" : connectedSystemData.getUuid();
    boolean full = type == HttpRequestResponseLoggingType.FULL;
    builder.addRequestInterceptor((request, context) -> LOG.info(system + " request " + request.getRequestLine()
        + (full ? " " + Arrays.toString(request.getAllHeaders()) : "")));
    builder.addResponseInterceptor((response, context) -> LOG.info(system + " response " + response.getStatusLine()
        + (full ? " " + Arrays.toString(response.getAllHeaders()) : "")));
  }
}
