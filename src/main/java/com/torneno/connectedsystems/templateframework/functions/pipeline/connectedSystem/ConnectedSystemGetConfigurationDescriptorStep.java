/*
 * Asks the connected system's template to produce a configuration descriptor from the one already
 * held in the pipeline context. execute reads the descriptor, property path and execution context
 * that an earlier step stored on the context. It then creates a template instance and returns
 * whatever that template gives back, unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.validation.ConnectedSystemPropertiesValidator;
import com.torneno.connectedsystems.templateframework.transformations.Convert;

public class ConnectedSystemGetConfigurationDescriptorStep implements TalsatraFunctionPipelineStep<ConfigurationDescriptor> {
  private final transient ConnectedSystemPropertiesValidator propertiesValidator;
  private final Convert convert;

  public ConnectedSystemGetConfigurationDescriptorStep(
      ConnectedSystemPropertiesValidator propertiesValidator,
      Convert convert) {
    this.propertiesValidator = propertiesValidator;
    this.convert = convert;
  }

  @Override
  public ConfigurationDescriptor execute(TalsatraFunctionPipelineContext pipelineContext) {
    ConnectedSystemDescriptor templateDescriptor = pipelineContext.getConnectedSystemDescriptor();
    // Every execution creates a new template instance from the connected system descriptor.
    ConnectedSystemTemplate templateInstance = templateDescriptor.createInstance();
    // The context's descriptor can be null when the call carried none, because
    // InitializeContextStep stores null in that case; it is passed to the template as is.
    ConfigurationDescriptor newConfigDescriptor
        = templateInstance.getConfigurationDescriptor(
        pipelineContext.getConfigurationDescriptor(),
        pipelineContext.getPropertyPath(),
        pipelineContext.getExecutionContext());
    return newConfigDescriptor;
  }
}
