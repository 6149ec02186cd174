/*
 * Runs an integration template through a chain of pipeline steps built from step constructors,
 * where each step returns a result of type T. Construction hands the top-down list of constructors
 * to AbstractPipeline. execute passes the template and context to the composedPipeline it inherits
 * and returns whatever that chain produces.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.AbstractPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;

import java.util.List;

/**
 * Base implementation of a Pipeline used to execute Integration calls in CSTs
 *
 */
public class AbstractIntegrationPipeline<T> extends AbstractPipeline<IntegrationTemplate, IntegrationPipelineContext, T> {
  public AbstractIntegrationPipeline(List<PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, T>> psTopDown) {
    super(psTopDown);
  }

  @Override
  public T execute(IntegrationTemplate integrationTemplate, IntegrationPipelineContext integrationPipelineContext) {
    return composedPipeline.execute(integrationTemplate, integrationPipelineContext);
  }

}
