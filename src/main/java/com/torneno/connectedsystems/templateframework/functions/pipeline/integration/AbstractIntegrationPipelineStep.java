/*
 * Provides a default integration step that passes the template and context unchanged to the next
 * step and returns its result. Subclasses override execute to act before or after that delegation,
 * and call super.execute to continue the chain.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;

public abstract class AbstractIntegrationPipelineStep<TReturn>
    extends PipelineStep<IntegrationTemplate, IntegrationPipelineContext, TReturn> {

  public AbstractIntegrationPipelineStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, TReturn> next) {
    super(next);
  }

  @Override
  public TReturn execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    return next.execute(template, context);
  }
}
