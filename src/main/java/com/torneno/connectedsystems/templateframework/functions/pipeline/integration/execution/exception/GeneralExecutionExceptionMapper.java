/*
 * Fallback mapper for exception types that have no registered mapper: instead of producing a
 * response, it rethrows the exception wrapped in a PipelineException.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;

public class GeneralExecutionExceptionMapper implements ExceptionMapper<Exception, IntegrationResponse.Builder> {

  private static GeneralExecutionExceptionMapper singleton;

  @Override
  public Class<Exception> getTargetType() {
    return Exception.class;
  }

  @Override
  public IntegrationResponse.Builder mapException(Exception cause, IntegrationPipelineContext context) {
    // Rethrowing rather than returning a builder lets unmapped failures escape MapExceptionStep.
    throw new PipelineException(cause);
  }

  /**
   * Created lazily on the first call and reused on every later call.
   */
  public static GeneralExecutionExceptionMapper mapper() {
    if (singleton == null) {
      singleton = new GeneralExecutionExceptionMapper();
    }
    return singleton;
  }
}
