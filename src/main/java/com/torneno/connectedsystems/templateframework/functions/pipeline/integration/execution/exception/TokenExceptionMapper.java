/*
 * Maps an OAuth token service failure to an error response, letting the OAuth localizer build the
 * whole error from the execution locale and the connected system descriptor.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;
import com.torneno.connectedsystems.templateframework.templates.shared.CstOAuthExceptionLocalizer;

public class TokenExceptionMapper implements ExceptionMapper<CstOAuthTokenServiceException, IntegrationResponse.Builder> {

  @Override
  public Class<CstOAuthTokenServiceException> getTargetType() {
    return CstOAuthTokenServiceException.class;
  }

  @Override
  public IntegrationResponse.Builder mapException(CstOAuthTokenServiceException cause,  IntegrationPipelineContext context) {

    // Uses the execution locale rather than the session locale that the document mappers use.
    IntegrationError integrationError =
        new CstOAuthExceptionLocalizer(context.getExecutionLocale(), context.getConnectedSystemDescriptor())
            .getIntegrationError(cause);
    // Marks the new diagnostic builder as an OAuth failure and puts it on the context, replacing
    // any earlier one.
    CstfDiagnosticBuilder cstfDiagnosticBuilder = new CstfDiagnosticBuilder().isOAuthException(true);
    context.setCstfDiagnosticBuilder(cstfDiagnosticBuilder);
    return IntegrationResponse.forError(integrationError);
  }
}
