/*
 * Holds the state that the configuration pipeline steps share while building an integration's
 * configuration descriptor for one request. The constructor fixes the template id, connected
 * system UUID, property path, incoming integration descriptor and session.
 * SetupPipelineContextStep later fills in the connected system descriptor, the stored data and the
 * connected system config descriptor through the setters. Later steps read these values back, and
 * the OAuth and template lookups depend on that setup having run. Members that have no meaning for
 * a configuration call return fixed values: null for integration UUID, method, username and
 * process id, and false for diagnostics and document support.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.Timing;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.Optional;

/**
 * This class is the implementation of {@link IntegrationPipelineContext}
 * needed to do Configuration calls
 */
public class ConfigurationPipelineContextImpl implements IntegrationPipelineContext {
  private final Session session;
  /**
   * Null until setConnectedSystemData is called, and stays null when no stored connected system
   * matches the UUID.
   */
  private ConnectedSystemData connectedSystemData;
  private ConnectedSystemDescriptor connectedSystemDescriptor;
  private CstfDiagnosticBuilder cstfDiagnosticBuilder;
  private ExecutionContext executionContext;
  /**
   * ExecuteConfigurationStep passes this to the template's getConfigurationDescriptor as the
   * updated property.
   */
  private PropertyPath propertyPath;
  private String connectedSystemUUid;
  private final TemplateId templateId;
  /**
   * Starts as the descriptor given to the constructor and can be replaced through
   * setIntegrationConfigDescriptor. TokenExceptionConfigurationMapper returns it as the value when
   * a token error is mapped.
   */
  private ConfigurationDescriptor integrationConfigDescriptor;
  /**
   * Connected system configuration in Java form. It is null until set, and stays null when there
   * is no stored connected system; getOAuthConfigData and the template lookup read it.
   */
  private ConfigurationDescriptor csConfigDescriptor;
  private Timing templateTime;
  private boolean isTimeout;

  public ConfigurationPipelineContextImpl(
      TemplateId templateId,
      String connectedSystemUUid,
      PropertyPath propertyPath,
      ConfigurationDescriptor integrationConfigDescriptor,
      Session session) {
    this.templateId = templateId;
    this.connectedSystemUUid = connectedSystemUUid;
    this.propertyPath = propertyPath;
    this.integrationConfigDescriptor = integrationConfigDescriptor;
    this.session = session;
  }

  @Override
  public OAuthConfigurationData getOAuthConfigData() {
    // The cast requires the connected system template instance to implement
    // OAuthConnectedSystemTemplate, or a ClassCastException is thrown. The OAuth configuration is
    // computed from the current connected system config descriptor, which may still be null.
    OAuthConnectedSystemTemplate instance = (OAuthConnectedSystemTemplate) getConnectedSystemDescriptor().createInstance();
    return instance.getOAuthConfiguration(csConfigDescriptor);
  }

  @Override
  public String getIntegrationUuid() {
    return null;
  }

  @Override
  public String getConnectedSystemUuid() {
    return connectedSystemUUid;
  }

  @Override
  public boolean areDiagnosticsEnabled() {
    return false;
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
    this.csConfigDescriptor = configurationDescriptor;
  }

  @Override
  public void setIntegrationConfigDescriptor(ConfigurationDescriptor configurationDescriptor) {
    this.integrationConfigDescriptor = configurationDescriptor;
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public boolean isOauth() {
    ConnectedSystemTemplateDescriptor connectedSystemTemplateDescriptor = getConnectedSystemTemplateDescriptor();
    // When no template descriptor is found, for example because several exist and no connected
    // system config is available yet, the system is treated as not OAuth.
    if (connectedSystemTemplateDescriptor == null) {
      return false;
    }
    return connectedSystemTemplateDescriptor.isOAuth();
  }

  @Override
  public ConnectedSystemDescriptor getConnectedSystemDescriptor() {
    return connectedSystemDescriptor;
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
  public Locale getExecutionLocale() {
    // Falls back to Locale.US until an execution context is set.
    return executionContext == null ? Locale.US : executionContext.getExecutionLocale();
  }

  @Override
  public void setPluginTime(Timing pluginTime) {
    this.templateTime = pluginTime;
  }

  @Override
  public Timing getPluginTime() {
    return templateTime;
  }

  @Override
  public ExecutionContext getExecutionContext() {
    return executionContext;
  }

  public PropertyPath getUpdatedProperty() {
    return propertyPath;
  }

  @Override
  public TemplateId getTemplateId() {
    return templateId;
  }

  @Override
  public String getMethod() {
    return null;
  }

  @Override
  public boolean canReceiveDocuments() {
    return false;
  }

  @Override
  public String getUsername() {
    return null;
  }

  @Override
  public String getProcessId() {
    return null;
  }

  @Override
  public void setTimedOut(boolean isTimeout) {
    this.isTimeout = isTimeout;
  }

  @Override
  public boolean isTimedOut() {
    return isTimeout;
  }

  /**
   * Must be called before isOauth or getOAuthConfigData, because both dereference this descriptor.
   */
  public void setConnectedSystemDescriptor(ConnectedSystemDescriptor connectedSystemDescriptor) {
    this.connectedSystemDescriptor = connectedSystemDescriptor;
  }

  public void setConnectedSystemData(ConnectedSystemData connectedSystemData) {
    this.connectedSystemData = connectedSystemData;
  }

  /**
   * This is used instead of getConnectedSystemConfigDescriptor().getConnectedSystemTemplateKey
   * since we may not have a configuration descriptor yet for that.
   */
  private ConnectedSystemTemplateDescriptor getConnectedSystemTemplateDescriptor() {

    // A connected system with exactly one template needs no config lookup, so that descriptor is
    // returned even while csConfigDescriptor is still null.
    if(connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().size() == 1) {
      return this.connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().get(0);
    }
    // When there are several templates, the stored config's template key selects one; without a
    // config the choice is unknown, so null is returned.
    if (csConfigDescriptor == null) {
      return null;
    }
    String connectedSystemTemplateKey = csConfigDescriptor.getConnectedSystemTemplateKey();
    Optional<ConnectedSystemTemplateDescriptor> cstDescriptor = connectedSystemDescriptor.getConnectedTemplateDescriptor(connectedSystemTemplateKey);
    if (cstDescriptor.isPresent()) {
      return cstDescriptor.get();
    }
    // A config key that the connected system descriptor does not know is an error rather than
    // null, so isOauth throws IllegalStateException for such a key.
    throw new IllegalStateException("Cannot find connected system template for key: " + connectedSystemTemplateKey);

  }

}
