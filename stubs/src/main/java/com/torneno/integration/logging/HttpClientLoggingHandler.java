// Stand-in for the platform: adds request/response logging to integration HTTP clients.
package com.torneno.integration.logging;

import com.torneno.connectedsystems.data.ConnectedSystemData;

public interface HttpClientLoggingHandler {
  HttpClientLoggingHandler NOOP_HANDLER = (connectedSystemData, builder) -> { };

  void addLoggingInterceptors(ConnectedSystemData connectedSystemData, TalsatraHttpClientBuilderLoggingWrapper builder);
}
