/*
 * Holds the per-execution state that integration pipeline steps read and update. Identity data,
 * the session, the diagnostics flag, method, username and process id are fixed at construction.
 * Steps replace the two configuration descriptors as they transform them. The execution context,
 * diagnostic builder, plugin timing and timeout flag are filled in later through setters. Derived
 * answers such as isOauth, getOAuthConfigData and canReceiveDocuments are computed from the
 * connected system descriptor and the current configuration on each call rather than stored.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.Timing;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.Optional;

public class ExecutionPipelineContextImpl implements IntegrationPipelineContext {
  private final String integrationUuid;
  private final ConnectedSystemData connectedSystemData;
  private final ConnectedSystemDescriptor connectedSystemDescriptor;
  private final Session session;
  private final boolean isDiagnosticsEnabled;
  /**
   * This stays null until a step sets it. LogExecutionStep sets it only when diagnostics are
   * enabled.
   */
  private CstfDiagnosticBuilder cstfDiagnosticBuilder;
  private ExecutionContext executionContext;
  private ConfigurationDescriptor csConfigDescriptor;
  /**
   * It is mutable because steps swap in transformed copies. The getter returns the latest value
   * set, not necessarily the value passed to the constructor.
   */
  private ConfigurationDescriptor integrationConfigDescriptor;
  private TemplateId templateId;
  private Timing templateTime;
  private final String method;
  private final String username;
  private final String processId;
  /**
   * Starts false and changes only through setTimedOut.
   */
  private boolean isTimeout;

  public ExecutionPipelineContextImpl(Session session, boolean isDiagnosticsEnabled, String integrationUuid,
      ConnectedSystemData connectedSystemData, ConnectedSystemDescriptor connectedSystemDescriptor,
      ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor csConfigDescriptor, TemplateId templateId,
      String method, String username, String processId) {
    this.integrationUuid = integrationUuid;
    this.connectedSystemData = connectedSystemData;
    this.connectedSystemDescriptor = connectedSystemDescriptor;
    this.session = session;
    this.isDiagnosticsEnabled = isDiagnosticsEnabled;
    this.csConfigDescriptor = csConfigDescriptor;
    this.integrationConfigDescriptor = integrationConfigDescriptor;
    this.templateId = templateId;
    this.method = method;
    this.username = username;
    this.processId = processId;
  }

  @Override
  public OAuthConfigurationData getOAuthConfigData() {
    // A new template instance is created on each call and cast to OAuthConnectedSystemTemplate. If
    // the connected system's template is not of that type, the cast throws ClassCastException, so
    // this relies on the connected system actually using OAuth.
    OAuthConnectedSystemTemplate instance = (OAuthConnectedSystemTemplate) this.getConnectedSystemDescriptor().createInstance();
    return instance.getOAuthConfiguration(csConfigDescriptor);
  }

  @Override
  public String getIntegrationUuid() {
    return integrationUuid;
  }

  @Override
  public String getConnectedSystemUuid() {
    return connectedSystemData.getUuid();
  }

  @Override
  public boolean areDiagnosticsEnabled() {
    return this.isDiagnosticsEnabled;
  }

  @Override
  public ConnectedSystemData getConnectedSystem() {
    return connectedSystemData;
  }

  @Override
  public ConfigurationDescriptor getConnectedSystemConfigDescriptor() {
    return csConfigDescriptor;
  }

  @Override
  public ConfigurationDescriptor getIntegrationConfigDescriptor() {
    return integrationConfigDescriptor;
  }

  @Override
  public void setConnectedSystemConfigDescriptor(ConfigurationDescriptor configurationDescriptor) {
    csConfigDescriptor = configurationDescriptor;
  }

  @Override
  public void setIntegrationConfigDescriptor(ConfigurationDescriptor configurationDescriptor) {
    this.integrationConfigDescriptor = configurationDescriptor;
  }

  @Override
  public Session getSession() {
    return this.session;
  }

  @Override
  public boolean isOauth() {
    // The descriptor is null only when there is not exactly one connected system template and no
    // connected system configuration is set. That case counts as not OAuth.
    ConnectedSystemTemplateDescriptor templateDescriptor = getConnectedSystemTemplateDescriptor();
    if (templateDescriptor == null) {
      return false;
    }
    return templateDescriptor.isOAuth();
  }

  @Override
  public ConnectedSystemDescriptor getConnectedSystemDescriptor() {
    return this.connectedSystemDescriptor;
  }

  @Override
  public CstfDiagnosticBuilder getCstfDiagnosticBuilder() {
    return cstfDiagnosticBuilder;
  }

  @Override
  public void setCstfDiagnosticBuilder(CstfDiagnosticBuilder cstfDiagnosticBuilder) {
    this.cstfDiagnosticBuilder = cstfDiagnosticBuilder;
  }

  @Override
  public void setExecutionContext(ExecutionContext executionContext) {
    this.executionContext = executionContext;
  }

  @Override
  public ExecutionContext getExecutionContext() {
    return this.executionContext;
  }

  @Override
  public Locale getExecutionLocale() {
    // Until setExecutionContext is called, the locale defaults to Locale.US.
    return executionContext == null
        ? Locale.US
        : executionContext.getExecutionLocale();
  }

  @Override
  public void setPluginTime(Timing pluginTime) {
    this.templateTime = pluginTime;
  }

  @Override
  public Timing getPluginTime() {
    return this.templateTime;
  }

  @Override
  public TemplateId getTemplateId() {
    return this.templateId;
  }

  @Override
  public String getMethod() {
    return this.method;
  }

  @Override
  public boolean canReceiveDocuments() {
    // Returns true when at least one integration template descriptor with this context's template
    // id is marked as write. If no descriptor matches, the result is false.
    return this.connectedSystemDescriptor.getIntegrationTemplateDescriptors().stream()
        .filter(aTemplate -> aTemplate.getTemplateId().equals(this.templateId))
        .anyMatch(IntegrationTemplateDescriptor::isWrite);
  }

  @Override
  public String getUsername() {
    return this.username;
  }

  @Override
  public String getProcessId() {
    return this.processId;
  }

  @Override
  public void setTimedOut(boolean isTimeout) {
    this.isTimeout = isTimeout;
  }

  @Override
  public boolean isTimedOut() {
    return isTimeout;
  }

  private ConnectedSystemTemplateDescriptor getConnectedSystemTemplateDescriptor() {
    // With exactly one connected system template, that template is used regardless of
    // configuration. Otherwise the template key stored in the connected system configuration picks
    // it. For example, with two templates and a key matching neither, an IllegalStateException
    // naming that key is thrown. Zero templates also take this lookup path.
    if (connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().size() == 1) {
      return connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().get(0);
    } else {
      // Without a configuration there is no key to look up, so this returns null instead of
      // throwing.
      if (csConfigDescriptor == null) {
        return null;
      }
      String connectedSystemTemplateKey = csConfigDescriptor.getConnectedSystemTemplateKey();
      Optional<ConnectedSystemTemplateDescriptor> cstDescriptor =
          connectedSystemDescriptor.getConnectedTemplateDescriptor(connectedSystemTemplateKey);
      if (cstDescriptor.isPresent()) {
        return cstDescriptor.get();
      } else {
        throw new IllegalStateException("Cannot find connected system template for key: " + connectedSystemTemplateKey);
      }
    }
  }
}
