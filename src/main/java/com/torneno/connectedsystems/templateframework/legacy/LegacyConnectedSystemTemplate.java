package com.torneno.connectedsystems.templateframework.legacy;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;

import java.util.Locale;
import java.util.Set;

/**
 * Interface for legacy connected system templates
 */
public interface LegacyConnectedSystemTemplate {

  /**
   * Gets the details for the legacy template
   * @param cstLocale - locale used for the returned details
   * @return LegacyConnectedSystemTemplateInfo object describing the template
   */
  LegacyConnectedSystemTemplateInfo getInfo(Locale cstLocale);

  /**
   * Returns the descriptor for the connected system.
   * @param configurationDescriptor - the current configuration descriptor
   * @param propertyPath - path of the property that triggered the request
   * @param executionContext - context of the execution
   * @return ConfigurationDescriptor object.
   */
  ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configurationDescriptor, PropertyPath propertyPath, ExecutionContext executionContext);

  /**
   * Executes the integration described by the given configuration.
   * @param configurationDescriptor - configuration of the integration
   * @param executionContext - context of the execution
   * @return IntegrationResponse object with a status and error in case the execution fails.
   */
  IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext);

  /**
   * Tests the connection to verify all credentials are working correctly.
   * @param configurationDescriptor - configuration of the connected system
   * @param executionContext - context of the execution
   * @return TestConnectionResult - Status of the success of the executed request.
   */
  TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext);

  /**
   * @return Set<String> - set of connected system keys handled by this template
   */
  Set<String> getConnectedSystemKeys();
}
