// Stand-in for the platform: its OAuth redirect target, GET /suite/oauth/callback (the connected
// systems' redirect URL). It hands state, code and error on to the project's
// OAuthAuthzResponseHandler, writes the audit row, and answers a page telling the user to go back.
// The project's OAuthMobileFilter sits in front of it (PlatformHost).
package com.torneno.suite.host;

import com.torneno.connectedsystems.http.audit.OAuthCallbackAuditLogEvent;
import com.torneno.connectedsystems.http.audit.OAuthCallbackAuditLogger;
import com.torneno.connectedsystems.http.oauth.OAuthAuthzResponseHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

final class OAuthCallbackServlet extends HttpServlet {
  private final ApplicationContext context;

  OAuthCallbackServlet(ApplicationContext context) {
    this.context = context;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    OAuthAuthzResponseHandler handler = context.getBeanProvider(OAuthAuthzResponseHandler.class).getIfAvailable();
    if (handler == null) {
      response.sendError(503, "No OAuth callback handler in the context");
      return;
    }
    OAuthCallbackAuditLogEvent.AuditBuilder audit = OAuthCallbackAuditLogEvent.AuditBuilder.builder();
    handler.handleResponse(request.getParameter("state"), request.getParameter("code"), request.getParameter("error"),
        request.getParameter("error_description"), request.getParameter("error_uri"), audit);
    OAuthCallbackAuditLogger.log(audit.build());
    response.setContentType("text/html;charset=UTF-8");
    response.getWriter().write("<!DOCTYPE html><html><body><p>Authorization finished. You can close this window.</p>"
        + "<script>window.close()</script></body></html>");
  }
}
