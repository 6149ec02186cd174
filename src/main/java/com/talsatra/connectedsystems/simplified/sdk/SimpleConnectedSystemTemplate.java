package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 * Simplified alternative to {@link ConnectedSystemTemplate}: the configuration is built on a
 * {@link SimpleConfiguration} instead of a {@link ConfigurationDescriptor}.
 */
public abstract class SimpleConnectedSystemTemplate extends SimpleTemplate implements ConnectedSystemTemplate {

  /**
   * Implementors set the properties of the connected system, and any values and errors, here.
   *
   * @param configuration    the current configuration
   * @param executionContext metadata including user and locale info
   * @return the new configuration
   */
  protected abstract SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext);

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configuration, PropertyPath path,
      ExecutionContext context) {
    return getConfiguration(SimpleConfiguration.from(configuration, getLocalTypes(), context), context).toConfiguration();
  }
}
