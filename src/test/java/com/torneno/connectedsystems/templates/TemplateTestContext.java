/*
 * Gives templates under test a fixed ExecutionContext that also serves as its own proxy settings:
 * English locales, diagnostics on, connected-system access granted, attempt 0, and a proxy
 * reported as disabled with no host, port, credentials or excluded hosts; only the access token
 * varies, set once in the constructor.
 */
package com.torneno.connectedsystems.templates;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

import java.util.Locale;
import java.util.Optional;

/** The execution context the framework hands a template: English, diagnostics on, no proxy. */
public final class TemplateTestContext implements ExecutionContext, ProxyConfigurationData {
  private final String accessToken;

  public TemplateTestContext(String accessToken) {
    this.accessToken = accessToken;
  }

  @Override public Locale getDesignerLocale() { return Locale.ENGLISH; }
  @Override public Locale getExecutionLocale() { return Locale.ENGLISH; }
  @Override public boolean isDiagnosticsEnabled() { return true; }
  @Override public boolean hasAccessToConnectedSystem() { return true; }
  /**
   * Returns this same object, so the proxy getters below are what a template sees as its proxy
   * settings.
   */
  @Override public ProxyConfigurationData getProxyConfigurationData() { return this; }
  /**
   * Optional.ofNullable turns a null token into an empty Optional, so new
   * TemplateTestContext(null) yields no token instead of failing.
   */
  @Override public Optional<String> getAccessToken() { return Optional.ofNullable(accessToken); }
  @Override public int getAttemptNumber() { return 0; }
  @Override public boolean isEnabled() { return false; }
  @Override public String getHost() { return null; }
  @Override public int getPort() { return 0; }
  @Override public boolean isAuthRequired() { return false; }
  @Override public String getUsername() { return null; }
  @Override public String getPassword() { return null; }
  @Override public String[] getExcludedHosts() { return new String[0]; }
  @Override public boolean isExcludedHost(String host) { return false; }
}
