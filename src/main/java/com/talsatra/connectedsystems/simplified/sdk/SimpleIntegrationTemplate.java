package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 * Simplified alternative to {@link IntegrationTemplate}: the integration's and the connected
 * system's configurations are given as {@link SimpleConfiguration}s instead of
 * {@link ConfigurationDescriptor}s.
 */
public abstract class SimpleIntegrationTemplate extends SimpleTemplate implements IntegrationTemplate {

  /**
   * Implementors set the properties of the integration, and any values and errors, here.
   *
   * @param integrationConfiguration     the current configuration of the integration
   * @param connectedSystemConfiguration the configuration of its connected system
   * @param updatedProperty              the path of the property that changed
   * @param executionContext             metadata including user and locale info
   * @return the new configuration of the integration
   */
  protected abstract SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty, ExecutionContext executionContext);

  protected abstract IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext);

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configuration,
      ConfigurationDescriptor connectedSystemConfiguration, PropertyPath path, ExecutionContext context) {
    return getConfiguration(SimpleConfiguration.from(configuration, getLocalTypes(), context),
        SimpleConfiguration.from(connectedSystemConfiguration, null, context), path, context).toConfiguration();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configuration,
      ConfigurationDescriptor connectedSystemConfiguration, ExecutionContext context) {
    return execute(SimpleConfiguration.from(configuration, getLocalTypes(), context),
        SimpleConfiguration.from(connectedSystemConfiguration, null, context), context);
  }
}
