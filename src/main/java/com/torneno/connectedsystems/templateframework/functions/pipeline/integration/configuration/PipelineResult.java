package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;

/**
 * PipelineResult contract between the implementations of the Pipeline
 * and the PipelineProxy
 *
 * The PipelineResult contains the ConfigurationDescriptor
 * that will become the output of the PipelineProxy and
 * the IntegrationError that wasn't handled by the SDK
 */
public class PipelineResult {
  /**
   * Null means success; PipelineResultConverter then returns only the configuration descriptor.
   */
  private final IntegrationError integrationError;
  private final ConfigurationDescriptor configurationDescriptor;

  public PipelineResult(ConfigurationDescriptor configurationDescriptor) {
    this(configurationDescriptor, null);
  }

  /**
   * With an error the descriptor is still kept, so the converter can return it under "value" next
   * to the error.
   */
  public PipelineResult(ConfigurationDescriptor configurationDescriptor, IntegrationError integrationError) {
    this.configurationDescriptor = configurationDescriptor;
    this.integrationError = integrationError;
  }

  public IntegrationError getIntegrationError() {
    return integrationError;
  }

  public ConfigurationDescriptor getConfigurationDescriptor() {
    return configurationDescriptor;
  }
}
