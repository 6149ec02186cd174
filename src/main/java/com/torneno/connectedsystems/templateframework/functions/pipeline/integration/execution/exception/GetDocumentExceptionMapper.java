/*
 * Maps a DocumentServiceException to an error response whose title and message are localized in
 * the session locale. Unlike the download mapper, it adds no detail and attaches no designer
 * diagnostic to the response.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.torneno.connectedsystems.contracts.DocumentServiceException;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.exceptions.DocumentServiceGetDocumentExceptionLocalizer;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;

public class GetDocumentExceptionMapper implements ExceptionMapper<DocumentServiceException, IntegrationResponse.Builder> {

  @Override
  public IntegrationResponse.Builder mapException(DocumentServiceException cause, IntegrationPipelineContext context) {
    // Built on each call because the locale comes from each request's session.
    DocumentServiceGetDocumentExceptionLocalizer localizer = new DocumentServiceGetDocumentExceptionLocalizer(context.getSession().getLocale());
    IntegrationError integrationError = IntegrationError.builder()
        .title(localizer.getErrorTitle(cause))
        .message(localizer.getErrorMessage(cause))
        .build();
    // Replaces the context's diagnostic builder with a fresh one, discarding anything an earlier
    // step set.
    CstfDiagnosticBuilder cstfDiagnosticBuilder = new CstfDiagnosticBuilder();
    context.setCstfDiagnosticBuilder(cstfDiagnosticBuilder);
    return IntegrationResponse.forError(integrationError);
  }

  @Override
  public Class<DocumentServiceException> getTargetType() {
    // MapExceptionStep looks mappers up by exact class, so subclasses of this exception fall
    // through to the general mapper.
    return DocumentServiceException.class;
  }
}
