/*
 * Builds an audit event from the connected system, the current security context and the servlet
 * request's remote address, then writes it to a dedicated audit logger. Any exception while
 * gathering those values or logging is caught and logged at debug level, so auditing never makes
 * the caller fail.
 */
package com.torneno.connectedsystems.monitor;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.security.auth.SpringSecurityContextHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Writes audit log entries for the Connected System Update API as
 * {@link ConnectedSystemUpdateAPIAuditEvent} values.
 */
public final class ConnectedSystemUpdateAPIAuditLogger {
  /**
   * Audit entries go to this fixed logger name instead of the class logger, so they can be
   * configured apart from diagnostic output.
   */
  private static final String LOG_NAME = "com.talsatra.audit.connectedSystemsUpdateAPI";
  private static final Logger AUDIT_LOGGER = Logger.getLogger(LOG_NAME);
  private static final Logger LOGGER = Logger.getLogger(ConnectedSystemUpdateAPIAuditLogger.class);

  private static final String EVENT_NAME = "UPDATED";

  private ConnectedSystemUpdateAPIAuditLogger() {
  }

  public static void logSuccessEvent(ConnectedSystem connectedSystem) {
    try {
      ConnectedSystemUpdateAPIAuditEvent event = new ConnectedSystemUpdateAPIAuditEvent(
          connectedSystem.getUuid(),
          connectedSystem.getName(),
          SpringSecurityContextHelper.getCurrentSecurityContext().getName(),
          SpringSecurityContextHelper.getCurrentSecurityContext().getUserUuid(),
          EVENT_NAME,
          getIpAddress(),
          ConnectedSystemUpdateAPIAuditEventStatus.UPDATED_SUCCESS.getName());
      // The list itself is the message object, so the entry holds the seven values in record
      // order.
      AUDIT_LOGGER.info(event.getValuesAsList());
    } catch (Exception e) {
      LOGGER.debug("Connected system update API audit logging failed with error", e);
    }
  }

  /**
   * The uuid is passed separately because the system may be null on failure, in which case the
   * name is logged as an empty string.
   */
  public static void logFailureEvent(ConnectedSystem connectedSystem, String csUuid) {
    try {
      ConnectedSystemUpdateAPIAuditEvent event = new ConnectedSystemUpdateAPIAuditEvent(
        csUuid,
          connectedSystem == null ? "" : connectedSystem.getName(),
          SpringSecurityContextHelper.getCurrentSecurityContext().getName(),
          SpringSecurityContextHelper.getCurrentSecurityContext().getUserUuid(),
          EVENT_NAME,
          getIpAddress(),
          ConnectedSystemUpdateAPIAuditEventStatus.UPDATED_FAILURE.getName());
      AUDIT_LOGGER.info(event.getValuesAsList());
    } catch (Exception e) {
      LOGGER.debug("Connected system update API audit logging failed with error", e);
    }
  }

  private static String getIpAddress() {
    // Needs a request bound to the current thread; otherwise Spring throws IllegalStateException,
    // which the callers' catch blocks absorb.
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    return request.getRemoteAddr();
  }
}
