/*
 * Runs OAuthMobileFilter over a mock GET to the callback path with a chosen User-Agent and returns
 * the mock response so its redirect can be read. A phone's browser must be redirected to a
 * talsatra: URL built from suite.serverAndPort, the context path, the servlet path and the
 * original query. A desktop browser must get no redirect.
 */
package com.torneno.connectedsystems.http.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The OAuth callback reached from a phone's browser without a session opens the mobile app. */
class OAuthMobileFilterTest {

  /**
   * The mock request has no session, which is the case the filter is tested for.
   */
  private static MockHttpServletResponse callback(String userAgent) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/suite/oauth/callback");
    request.setContextPath("/suite");
    request.setServletPath("/oauth/callback");
    request.setQueryString("state=v-1&code=abc");
    request.addHeader("User-Agent", userAgent);
    MockHttpServletResponse response = new MockHttpServletResponse();
    // The filter is given the callback path it handles, and an empty MockFilterChain takes any
    // request it lets through.
    new OAuthMobileFilter("/oauth/callback").doFilter(request, response, new MockFilterChain());
    return response;
  }

  @Test
  void mobileBrowserWithoutSessionIsSentToTheApp() throws Exception {
    // Set before both calls and cleared in finally so that other tests do not see it.
    System.setProperty("suite.serverAndPort", "suite.example:8443");
    try {
      assertEquals("talsatra://suite.example:8443/suite/oauth/callback?state=v-1&code=abc",
          callback("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148").getRedirectedUrl());
      assertNull(callback("Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0").getRedirectedUrl());
    } finally {
      System.clearProperty("suite.serverAndPort");
    }
  }
}
