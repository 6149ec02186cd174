/*
 * Adjusts the Google error factory for the test-connection action, giving errors titles specific
 * to connection testing. The parent builds message and detail as usual, and this class then
 * replaces the title: unrecognized HTTP errors fold the parent's message and detail into the new
 * title, and INVALID_ARGUMENT bad requests get a fixed title. Missing-field errors always report
 * the API key as required.
 */
package com.torneno.connectedsystems.templateframework.templates.google;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpErrorMessageLocalizer;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

public class GoogleTestConnectionErrorFactory extends GoogleIntegrationErrorFactory {
  public static final String API_KEY = "apiKey";
  private HttpErrorMessageLocalizer httpErrorMessageLocalizer;

  public GoogleTestConnectionErrorFactory(TemplateLocalizer templateLocalizer, String systemName) {
    super(templateLocalizer, systemName);

    // Built from the same localizer and system name as the parent; it only supplies the
    // required-field title below.
    this.httpErrorMessageLocalizer = new HttpErrorMessageLocalizer(templateLocalizer, systemName);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getUnrecognizedHttpError(HttpException e) {
    // The builder is built once just to read its message and detail. Example: message "M" and
    // detail "D" become the parameter "M. D" for the test-connection title.
    IntegrationError.IntegrationErrorBuilder errorBuilder = super.getUnrecognizedHttpError(e);
    IntegrationError integrationError = errorBuilder.build();
    String additionalDetailsForTitle = integrationError.getMessage() + ". " + integrationError.getDetail();
    String newErrorTitle = templateLocalizer.getText("httpException." +
            OTHER_ERROR_KEY + ".testConnection", additionalDetailsForTitle);
    errorBuilder.title(newErrorTitle);
    return errorBuilder;
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getBadRequestException(HttpException e, Object context) {
    IntegrationError.IntegrationErrorBuilder errorBuilder = super.getBadRequestException(e, context);

    // The body is parsed again here to find the status; only INVALID_ARGUMENT gets a new title,
    // and the parent's message and detail are kept.
    String errorStatus = getGoogleErrorStatus(e);
    if (STATUS_INVALID_ARGUMENT_KEY.equals(errorStatus)) {
      String newErrorTitle = templateLocalizer.getText("httpException.invalidArgument.testConnection");
      errorBuilder.title(newErrorTitle);
    }

    return errorBuilder;
  }

  @Override
  public IntegrationError.IntegrationErrorBuilder getMissingFieldsException(String... fieldKeys) {
    IntegrationError.IntegrationErrorBuilder errorBuilder = new IntegrationError.IntegrationErrorBuilder();

    errorBuilder.title(httpErrorMessageLocalizer.getRequiredMessage(API_KEY));

    return errorBuilder;
  }
}
