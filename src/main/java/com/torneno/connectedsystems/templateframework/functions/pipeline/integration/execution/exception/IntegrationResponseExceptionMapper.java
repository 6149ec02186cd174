/*
 * Unwraps an IntegrationResponseException and returns the response builder it carries unchanged,
 * so a step can end the pipeline with a ready result.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;

public class IntegrationResponseExceptionMapper implements ExceptionMapper<IntegrationResponseException, IntegrationResponse.Builder> {
  @Override
  public Class<IntegrationResponseException> getTargetType() {
    return IntegrationResponseException.class;
  }

  @Override
  public IntegrationResponse.Builder mapException(IntegrationResponseException cause, IntegrationPipelineContext context) {
    // Unlike the other mappers, this one leaves the context's diagnostic builder as it is.
    return cause.getIntegrationResponseBuilder();
  }
}
