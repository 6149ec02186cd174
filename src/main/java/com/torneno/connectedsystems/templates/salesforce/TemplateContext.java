/*
 * Immutable holder for the integration configuration, the connected system configuration, the
 * updated property path and the execution context, so methods can pass all four as one argument.
 * Instances come only from the static create method because the constructor is private. Every
 * field is final, and the getters return the stored references unchanged.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 *  Context object containing commonly found parameters in various Connected System methods
 */
public class TemplateContext {

  private final SimpleConfiguration integrationConfiguration;
  private final SimpleConfiguration connectedSystemConfiguration;
  private final PropertyPath updatedProperty;
  private final ExecutionContext executionContext;

  private TemplateContext(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    this.integrationConfiguration = integrationConfiguration;
    this.connectedSystemConfiguration = connectedSystemConfiguration;
    this.updatedProperty = updatedProperty;
    this.executionContext = executionContext;
  }

  /**
   * Forwards the four arguments to the private constructor in the same order without checking any
   * of them, so null values are stored as given.
   */
  public static TemplateContext create(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    return new TemplateContext(integrationConfiguration, connectedSystemConfiguration, updatedProperty, executionContext);
  }

  public SimpleConfiguration getIntegrationConfiguration() {
    return integrationConfiguration;
  }

  public SimpleConfiguration getConnectedSystemConfiguration() {
    return connectedSystemConfiguration;
  }

  public PropertyPath getUpdatedProperty() {
    return updatedProperty;
  }

  public ExecutionContext getExecutionContext() {
    return executionContext;
  }
}
