/*
 * Turns a DocumentDownloadException into an error response by choosing an error shape from the
 * simple class name of its wrapped cause. Each shape is built twice: once with a fixed US-English
 * localizer for the response error, and once with the session-locale localizer for the designer
 * diagnostic attached to that response. All three shapes share a title built from the file name
 * and differ only in their message arguments and detail.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.exceptions.DocumentServiceSaveDocumentExceptionLocalizer;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;

import java.util.Locale;

public class DocumentDownloadExceptionMapper implements
    ExceptionMapper<DocumentDownloadException, IntegrationResponse.Builder> {

  /**
   * These names are compared with getSimpleName() of the wrapped cause, so matching ignores the
   * package, and a subclass with a different name does not match.
   */
  private static final String IO_TYPE = "IOException";
  private static final String STORAGE_LIMIT_TYPE = "StorageLimitException";
  private static final String PRIVILEGE_TYPE = "PrivilegeException";

  /**
   * Fixed to US English so the response error text stays the same whatever the caller's session
   * locale; one instance serves every call to this mapper.
   */
  private final DocumentServiceSaveDocumentExceptionLocalizer responseLocalizer = new DocumentServiceSaveDocumentExceptionLocalizer(
      Locale.US);

  @Override
  public Class<DocumentDownloadException> getTargetType() {
    return DocumentDownloadException.class;
  }

  @Override
  public IntegrationResponse.Builder mapException(DocumentDownloadException cause,
      IntegrationPipelineContext context) {

    final DocumentServiceSaveDocumentExceptionLocalizer diagnosticLocalizer =
        new DocumentServiceSaveDocumentExceptionLocalizer(context.getSession().getLocale());

    IntegrationError responseError;
    IntegrationError diagnosticError;

    //Check for root cause inside of DocumentDownloadException
    switch (cause.getCause().getClass().getSimpleName())
    {
      case IO_TYPE:
        responseError = getIOExceptionError(responseLocalizer, cause);
        diagnosticError = getIOExceptionError(diagnosticLocalizer, cause);
        break;
      case STORAGE_LIMIT_TYPE:
        responseError = getStorageLimitError(responseLocalizer, cause);
        diagnosticError = getStorageLimitError(diagnosticLocalizer, cause);
        break;
      case PRIVILEGE_TYPE:
        responseError = getPrivilegeExceptionError(responseLocalizer, cause);
        diagnosticError = getPrivilegeExceptionError(diagnosticLocalizer, cause);
        break;
      default:
        // Any other root-cause type is rethrown unmapped as a RuntimeException around the wrapped
        // cause; MapExceptionStep calls this method from inside a catch block, so the exception
        // propagates out of that step.
        throw new RuntimeException(cause.getCause());
    }

    // Puts a new diagnostic builder on the context, replacing whatever an earlier step set.
    final CstfDiagnosticBuilder cstfDiagnosticBuilder = new CstfDiagnosticBuilder();
    context.setCstfDiagnosticBuilder(cstfDiagnosticBuilder);

    // The diagnostic holds the session-locale error while the response carries the US-English one;
    // for a German session, for example, responseError is English and diagnosticError is German.
    final IntegrationDesignerDiagnostic responseDiagnostic = IntegrationDesignerDiagnostic.builder()
        .addErrorDiagnostic(diagnosticError).build();

    return IntegrationResponse.forError(responseError).withDiagnostic(responseDiagnostic);
  }

  private IntegrationError getIOExceptionError(DocumentServiceSaveDocumentExceptionLocalizer localizer,
      DocumentDownloadException cause) {
    // The exception's own message is passed to the detail as an extra argument, so the underlying
    // I/O text reaches the user.
    return getBaseErrorBuilder(localizer, cause)
        .message(localizer.getErrorMessage(cause))
        .detail(localizer.getErrorDetail(cause, cause.getMessage()))
        .build();
  }

  private IntegrationError getStorageLimitError(DocumentServiceSaveDocumentExceptionLocalizer localizer,
      DocumentDownloadException cause) {
    return getBaseErrorBuilder(localizer, cause)
        .message(localizer.getErrorMessage(cause))
        .detail(localizer.getErrorDetail(cause))
        .build();
  }

  private IntegrationError getPrivilegeExceptionError(DocumentServiceSaveDocumentExceptionLocalizer localizer,
      DocumentDownloadException cause) {
    return getBaseErrorBuilder(localizer, cause)
        .message(localizer.getErrorMessage(cause, cause.getFolderId()))
        .detail(localizer.getErrorDetail(cause)).build();
  }

  private IntegrationError.IntegrationErrorBuilder getBaseErrorBuilder(
      DocumentServiceSaveDocumentExceptionLocalizer localizer,
      DocumentDownloadException cause) {
    // The title combines the localized exception text with the downloaded file name; callers add
    // message and detail before calling build().
    return IntegrationError.builder()
        .title(localizer.getErrorTitle(cause, cause.getFilename()));
  }

}
