/*
 * Wraps another execution context and passes through its locales, diagnostics, access and proxy
 * settings, but fixes the access token to the given value and the attempt number to zero. Code
 * that reads getAccessToken, as HttpRequestFactory's auth header does, gets the substituted token.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

import java.util.Locale;
import java.util.Optional;

/**
 * ExecutionContext implementation for Salesforce.  Wraps a given ExecutionContext and forces the access token to be the
 * given one.
 */
public class ExecutionContextImpl implements ExecutionContext {
  private final ExecutionContext executionContext;
  private final String accessToken;

  public ExecutionContextImpl(ExecutionContext executionContext, String accessToken) {
    this.executionContext = executionContext;
    this.accessToken = accessToken;
  }

  public Locale getDesignerLocale() {
    return executionContext.getDesignerLocale();
  }

  public Locale getExecutionLocale() {
    return executionContext.getExecutionLocale();
  }

  public boolean isDiagnosticsEnabled() {
    return executionContext.isDiagnosticsEnabled();
  }

  /**
   * Always zero; this is not taken from the wrapped context.
   */
  public int getAttemptNumber() { return 0; }

  public boolean hasAccessToConnectedSystem() {
    return executionContext.hasAccessToConnectedSystem();
  }

  public ProxyConfigurationData getProxyConfigurationData() {
    return executionContext.getProxyConfigurationData();
  }

  /**
   * Optional.of throws NullPointerException if the stored token is null, so a null token fails
   * here rather than giving an empty Optional.
   */
  public Optional<String> getAccessToken() {
    return Optional.of(accessToken);
  }
}
