/*
 * Calls the integration template with the configuration and execution context held in the context,
 * and turns the template's response into a builder. It does not call super.execute; the builder it
 * returns is what wrapping steps receive.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;

public class ExecuteTemplateStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {

  public ExecuteTemplateStep(PipelineStep next) {
    super(next);
  }

  @Override
  public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    ExecutionContext executionContext = context.getExecutionContext();

    // The descriptors are read at call time, so any earlier step that replaced them in the context
    // changes what the template receives.
    IntegrationResponse.Builder builder = template.execute(context.getIntegrationConfigDescriptor(),
        context.getConnectedSystemConfigDescriptor(),
        executionContext).toBuilder();

    return builder;
  }

}
