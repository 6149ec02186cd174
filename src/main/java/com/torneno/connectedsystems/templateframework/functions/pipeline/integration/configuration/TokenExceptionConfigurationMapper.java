/*
 * Maps an OAuth token service failure during a configuration call to a PipelineResult instead of
 * an exception. It builds a localized IntegrationError from the cause, using the context's
 * execution locale and connected system descriptor. It returns that error together with the
 * context's current integration config descriptor, so the caller gets the existing configuration
 * plus the error.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;
import com.torneno.connectedsystems.templateframework.templates.shared.CstOAuthExceptionLocalizer;

public class TokenExceptionConfigurationMapper implements ExceptionMapper<CstOAuthTokenServiceException, PipelineResult> {

  @Override
  public Class<CstOAuthTokenServiceException> getTargetType() {
    return CstOAuthTokenServiceException.class;
  }

  @Override
  public PipelineResult mapException(CstOAuthTokenServiceException cause, IntegrationPipelineContext incomingContext) {
    IntegrationError integrationError = new CstOAuthExceptionLocalizer(incomingContext.getExecutionLocale(),
            incomingContext.getConnectedSystemDescriptor()).getIntegrationError(cause);

    return new PipelineResult(incomingContext.getIntegrationConfigDescriptor(), integrationError);
  }
}
