/*
 * Holds execution settings read once from an ExecutionContextBuilder and exposes them through the
 * ExecutionContext interface. Every field is final and set in the constructor, so later setter
 * calls on the builder do not change a context already built. The execution locale is not stored
 * and is always Locale.US.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;

import java.util.Locale;
import java.util.Optional;

public final class ExecutionContextImpl implements ExecutionContext {

  private final Locale designerLocale;
  private final boolean diagnosticsEnabled;
  private final boolean hasAccessToConnectedSystem;
  private final ProxyConfigurationData proxyConfigurationData;
  private final String accessToken;
  private final int attemptNumber;
  private final DocumentDownloadService documentDownloadService;
  private final PluginConfiguration pluginConfiguration;
  private final DataSourceConnectionTester dataSourceConnectionTester;
  private final boolean isAutoscaleEnabled;

  /**
   * Reads the builder through its getters, so attemptNumber is 1 unless the builder was given
   * another value.
   */
  public ExecutionContextImpl(ExecutionContextBuilder builder) {
    this.designerLocale = builder.getDesignerLocale();
    this.diagnosticsEnabled = builder.isDiagnosticsEnabled();
    this.hasAccessToConnectedSystem = builder.isHasAccessToConnectedSystem();
    this.proxyConfigurationData = builder.getProxyConfigurationData();
    this.accessToken = builder.getAccessToken();
    this.attemptNumber = builder.getAttemptNumber();
    this.documentDownloadService = builder.getDocumentDownloadService();
    this.pluginConfiguration = builder.getPluginConfiguration();
    this.dataSourceConnectionTester = builder.getDataSourceConnectionTester();
    this.isAutoscaleEnabled = builder.isAutoscaleEnabled();
  }

  /**
   * Every field besides locale and autoscale keeps the builder defaults: attempt 1, diagnostics
   * and access false, and null proxy data, token, download service, plugin configuration and
   * connection tester.
   */
  public static ExecutionContext getDefaultExecutionContext() {
    return ExecutionContextBuilder.get()
        .designerLocale(Locale.US)
        .setIsAutoscaleEnabled(false)
        .build();
  }

  @Override
  public Locale getDesignerLocale() {
    return this.designerLocale;
  }

  @Override
  public Locale getExecutionLocale() {
    // Fixed regardless of the designer locale or anything set on the builder.
    return Locale.US;
  }

  @Override
  public boolean isDiagnosticsEnabled() {
    return this.diagnosticsEnabled;
  }

  @Override
  public boolean hasAccessToConnectedSystem() {
    return this.hasAccessToConnectedSystem;
  }

  /**
   * @return true if autoscale is enabled for this execution.
   */
  @Override
  public boolean isAutoscaleEnabled() {
    return isAutoscaleEnabled;
  }

  @Override
  public ProxyConfigurationData getProxyConfigurationData() {
    return this.proxyConfigurationData;
  }

  @Override
  public Optional<String> getAccessToken() {
    // A null token, which is the builder default, becomes Optional.empty() here.
    return Optional.ofNullable(this.accessToken);
  }

  @Override
  public int getAttemptNumber() {
    return this.attemptNumber;
  }

  @Override
  public DocumentDownloadService getDocumentDownloadService() {
    return this.documentDownloadService;
  }

  @Override
  public PluginConfiguration getPluginConfiguration() {
    return this.pluginConfiguration;
  }

  /**
   * Returns the tester the factory gives every context it builds, or null for the default context.
   */
  public DataSourceConnectionTester getDataSourceConnectionTester() {
    return this.dataSourceConnectionTester;
  }

}
