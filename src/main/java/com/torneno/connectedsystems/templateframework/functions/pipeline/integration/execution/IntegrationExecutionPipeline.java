/*
 * Runs the integration execution steps built from the given constructors and always hands back a
 * response builder. A null result from the chain is replaced by an error response. Otherwise the
 * returned builder is built and turned back into a builder.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipeline;

import java.util.List;
import java.util.Optional;

public class IntegrationExecutionPipeline extends AbstractIntegrationPipeline<IntegrationResponse.Builder> {

  public IntegrationExecutionPipeline(List<PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder>> constructors) {
    super(constructors);
  }

  @Override
  public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    IntegrationResponse.Builder execute = super.execute(template, context);

    // The caller receives a builder derived from the built response rather than the object the
    // chain returned. A null chain result becomes the response from
    // IntegrationResponse.forError(null).
    IntegrationResponse integrationResponse = Optional.ofNullable(execute)
        .map(IntegrationResponse.Builder::build)
        .orElse(IntegrationResponse.forError(null).build());

    return integrationResponse.toBuilder();
  }
}
