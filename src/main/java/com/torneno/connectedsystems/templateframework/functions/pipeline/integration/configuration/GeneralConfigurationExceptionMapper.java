/*
 * Serves as the fallback exception mapper for configuration calls and targets every Exception.
 * Instead of producing a result, it rethrows the cause wrapped in a new PipelineException, so
 * unmapped failures propagate out of MapExceptionConfigurationStep.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;

public class GeneralConfigurationExceptionMapper implements ExceptionMapper<Exception, PipelineResult> {
  private static GeneralConfigurationExceptionMapper singleton;

  @Override
  public Class<Exception> getTargetType() {
    return Exception.class;
  }

  @Override
  public PipelineResult mapException(Exception cause, IntegrationPipelineContext pipelineContext) {
    // This is the default mapper.
    throw new PipelineException(cause);
  }

  /**
   * Creates the shared instance on first use and returns that same instance on every later call.
   */
  public static GeneralConfigurationExceptionMapper mapper(){
    if (singleton == null){
      singleton = new GeneralConfigurationExceptionMapper();
    }
    return singleton;
  }
}
