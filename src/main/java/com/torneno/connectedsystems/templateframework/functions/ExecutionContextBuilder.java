package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;

import java.util.Locale;

/**
 * A builder class for {@link ExecutionContext}
 */
public final class ExecutionContextBuilder {

  /**
   * Defaults to 1, the first attempt. Every other field defaults to null or false until set.
   */
  private int attemptNumber = 1;
  private Locale designerLocale;
  private boolean diagnosticsEnabled;
  private boolean hasAccessToConnectedSystem;
  private ProxyConfigurationData proxyConfigurationData;
  private String accessToken;
  private DocumentDownloadService documentDownloadService;
  private PluginConfiguration pluginConfiguration;
  private DataSourceConnectionTester dataSourceConnectionTester;
  private boolean isAutoscaleEnabled;

  /**
   * The attempt number of this execution. If this is the first attempt, this will be 1, if it is the second it will be
   * 2, etc.
   */
  public int getAttemptNumber() {
    return attemptNumber;
  }

  /**
   * Returns the {@link Locale} in which the plugin is being run in the designer.
   */
  public Locale getDesignerLocale() {
    return designerLocale;
  }

  /**
   * Returns true if CSTF diagnostics should be generated as a result of this execution.
   *
   * @return boolean if CSTF diagnostics should be generated as a result of this integration request.
   */
  public boolean isDiagnosticsEnabled() {
    return diagnosticsEnabled;
  }

  /**
   * A boolean indicating whether the integration has access to the ConnectedSystem.
   */
  public boolean isHasAccessToConnectedSystem() {
    return hasAccessToConnectedSystem;
  }

  /**
   * The proxy configuration set on this system.
   */
  public ProxyConfigurationData getProxyConfigurationData() {
    return proxyConfigurationData;
  }

  /**
   * Returns the access token set on this builder, or null if none was set.
   *
   * @return String access token
   */
  public String getAccessToken() {
    return accessToken;
  }

  /**
   * Returns the {@link DocumentDownloadService} for the currently executing integration.
   * <p>
   * The service becomes functional on any integration execution with a schema generated for WRITE mode.
   */
  public DocumentDownloadService getDocumentDownloadService() {
    return documentDownloadService;
  }

  /**
   * Returns the {@link PluginConfiguration} for the current integration.
   */
  public PluginConfiguration getPluginConfiguration() {
    return pluginConfiguration;
  }

  /**
   * Returns true if autoscale is enabled.
   */
  public boolean isAutoscaleEnabled() {
    return isAutoscaleEnabled;
  }

  /**
   * Builds an {@link ExecutionContext} with the contents of this builder
   */
  public ExecutionContext build() {
    // Values are copied into final fields of ExecutionContextImpl. Setter calls after build() do
    // not change a context already built.
    return new ExecutionContextImpl(this);
  }

  /**
   * Returns the {@link DataSourceConnectionTester} for the currently executing test connection.
   */
  public DataSourceConnectionTester getDataSourceConnectionTester() {
    return dataSourceConnectionTester;
  }

  /**
   * Instances come only from get().
   */
  private ExecutionContextBuilder() {
  }

  /**
   * There is no range check; zero or negative numbers are stored as given.
   */
  public ExecutionContextBuilder attemptNumber(int attemptNumber) {
    this.attemptNumber = attemptNumber;
    return this;
  }

  public ExecutionContextBuilder designerLocale(Locale designerLocale) {
    this.designerLocale = designerLocale;
    return this;
  }

  public ExecutionContextBuilder diagnosticsEnabled(boolean diagnosticsEnabled) {
    this.diagnosticsEnabled = diagnosticsEnabled;
    return this;
  }

  public ExecutionContextBuilder hasAccessToConnectedSystem(boolean hasAccessToConnectedSystem) {
    this.hasAccessToConnectedSystem = hasAccessToConnectedSystem;
    return this;
  }

  public ExecutionContextBuilder proxyConfigurationData(ProxyConfigurationData proxyConfigurationData) {
    this.proxyConfigurationData = proxyConfigurationData;
    return this;
  }

  public ExecutionContextBuilder accessToken(String accessToken) {
    this.accessToken = accessToken;
    return this;
  }

  public ExecutionContextBuilder documentDownloadService(DocumentDownloadService documentDownloadService) {
    this.documentDownloadService = documentDownloadService;
    return this;
  }

  public ExecutionContextBuilder pluginConfiguration(PluginConfiguration pluginConfiguration) {
    this.pluginConfiguration = pluginConfiguration;
    return this;
  }

  public ExecutionContextBuilder dataSourceConnectionTester(DataSourceConnectionTester dataSourceConnectionTester) {
    this.dataSourceConnectionTester = dataSourceConnectionTester;
    return this;
  }

  /**
   * Unlike the other setters, this one uses a set prefix. Callers must use this name.
   */
  public ExecutionContextBuilder setIsAutoscaleEnabled(boolean isAutoscaleEnabled) {
    this.isAutoscaleEnabled = isAutoscaleEnabled;
    return this;
  }

  /**
   * Overwrites this builder's fields with the values of an existing context, so it suits copying a
   * context and then adjusting a few values.
   */
  public ExecutionContextBuilder from(ExecutionContext executionContext) {
    this.attemptNumber = executionContext.getAttemptNumber();
    this.designerLocale = executionContext.getDesignerLocale();
    this.diagnosticsEnabled = executionContext.isDiagnosticsEnabled();
    this.hasAccessToConnectedSystem = executionContext.hasAccessToConnectedSystem();
    this.proxyConfigurationData = executionContext.getProxyConfigurationData();
    // An absent token becomes null, which getAccessToken reports as "none set".
    // ExecutionContextImpl wraps it back with Optional.ofNullable, so absence survives the round
    // trip.
    this.accessToken = executionContext.getAccessToken().orElse(null);
    this.documentDownloadService = executionContext.getDocumentDownloadService();
    this.pluginConfiguration = executionContext.getPluginConfiguration();
    this.isAutoscaleEnabled = executionContext.isAutoscaleEnabled();
    this.dataSourceConnectionTester = executionContext.getDataSourceConnectionTester();
    return this;
  }

  /**
   * Each call returns a new builder with default values; builders are never shared between calls.
   */
  public static ExecutionContextBuilder get(){
    return new ExecutionContextBuilder();
  }
}
