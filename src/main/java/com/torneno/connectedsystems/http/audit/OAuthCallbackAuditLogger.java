package com.torneno.connectedsystems.http.audit;

import org.apache.log4j.Logger;

public final class OAuthCallbackAuditLogger {
  public static final String LOG_NAME = "com.talsatra.audit.oauth-callback";

  final static Logger CALLBACK_LOG = Logger.getLogger(LOG_NAME);
  private OAuthCallbackAuditLogger() {

  }

  public static void log(OAuthCallbackAuditLogEvent logEvent) {
    // Skips building the elements list when INFO is disabled for this logger.
    if (!CALLBACK_LOG.isInfoEnabled()) {
      return;
    }
    // The logger's configured layout (e.g. OAuthCallbackAuditLayout.Layout) formats the elements as a row
    CALLBACK_LOG.info(logEvent.getElements());
  }
}
