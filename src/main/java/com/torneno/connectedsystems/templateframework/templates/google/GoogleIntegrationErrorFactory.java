/*
 * Builds integration errors for failed Google API calls by extending the shared HTTP error
 * factory. Each override either takes the base builder for its status or picks a Google-specific
 * message key, then passes it to updateWithGoogleException. That method parses the response body
 * as JSON, reads the "error" object's status and message, and sets a localized message and a
 * detail from them. Bad requests are sorted by the Google status string rather than the HTTP code.
 * When the body is not JSON or has no error object, the builder is returned as the base class made
 * it.
 */
package com.torneno.connectedsystems.templateframework.templates.google;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.templates.google.nl.GoogleNLClient;
import com.torneno.connectedsystems.templateframework.templates.shared.AbstractHttpIntegrationErrorFactory;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Optional;

public class GoogleIntegrationErrorFactory extends AbstractHttpIntegrationErrorFactory {

  /**
   * 499 has no HttpURLConnection constant, so it is declared here for the switch below.
   */
  private static final int SC_CANCELLED = 499;
  static final int SC_RESOURCE_EXHAUSTED = 429;
  static final String RESOURCE_EXHAUSTED_KEY = "resourceExhausted";
  private static final String INVALID_ARGUMENT_KEY = "invalidArgument";
  static final String FAILED_PRECONDITION_KEY = "failedPrecondition";
  static final String OTHER_ERROR_KEY = "otherErrors";

  static final String GOOGLE_MESSAGE_RETURN_ERROR_KEY = "googleMessageReturnError";

  public static final String RESPONSE_STATUS_KEY = "status";
  public static final String RESPONSE_MESSAGE_KEY = "message";
  public static final String RESPONSE_ERROR_KEY = "error";

  public static final String STATUS_INVALID_ARGUMENT_KEY = "INVALID_ARGUMENT";
  public static final String STATUS_FAILED_PRECONDITION_KEY = "FAILED_PRECONDITION";
  private static final String STATUS_OUT_OF_RANGE_KEY = "OUT_OF_RANGE";

  public GoogleIntegrationErrorFactory(TemplateLocalizer templateLocalizer, String systemName) {
    super(templateLocalizer, systemName);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getUnrecognizedHttpError(HttpException e) {
    // The listed codes, including 200, get the generic "otherErrors" builder with Google details
    // added; any other unrecognized code keeps the base class handling.
    switch (e.getStatusLine().getStatusCode()) {
      case HttpURLConnection.HTTP_OK:
      case HttpURLConnection.HTTP_NOT_FOUND:
      case HttpURLConnection.HTTP_CONFLICT:
      case SC_CANCELLED:
      case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
      case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
        IntegrationError.IntegrationErrorBuilder integrationErrorBuilder = getHttpExceptionErrorBuilder(e, OTHER_ERROR_KEY);
        return updateWithGoogleException(integrationErrorBuilder, e);
      default:
        return super.getUnrecognizedHttpError(e);
    }
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getBadRequestException(HttpException e, Object context) {
    // A 400 is classified by the "status" field in the body: INVALID_ARGUMENT and
    // FAILED_PRECONDITION get their own keys and OUT_OF_RANGE falls into "otherErrors". A missing
    // or other status returns the base bad-request error without Google details.
    String errorStatus = getGoogleErrorStatus(e);

    IntegrationError.IntegrationErrorBuilder integrationErrorBuilder;
    if (STATUS_INVALID_ARGUMENT_KEY.equals(errorStatus)) {
      integrationErrorBuilder = getHttpExceptionErrorBuilder(e, INVALID_ARGUMENT_KEY);
    } else if (STATUS_FAILED_PRECONDITION_KEY.equals(errorStatus)) {
      integrationErrorBuilder = getHttpExceptionErrorBuilder(e, FAILED_PRECONDITION_KEY);
    } else if (STATUS_OUT_OF_RANGE_KEY.equals(errorStatus)) {
      integrationErrorBuilder = getHttpExceptionErrorBuilder(e, OTHER_ERROR_KEY);
    } else {
      return super.getBadRequestException(e, context);
    }
    return updateWithGoogleException(integrationErrorBuilder, e);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getUnauthorizedError(HttpException httpException, Object context) {
      // Each of these overrides keeps the base builder's content and only layers the Google
      // message and detail on top when the body has an error object.
      IntegrationError.IntegrationErrorBuilder unauthorizedError = super.getUnauthorizedError(httpException, context);
    return updateWithGoogleException(unauthorizedError, httpException);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getForbiddenError(HttpException httpException, Object context) {
    IntegrationError.IntegrationErrorBuilder forbiddenError = super.getForbiddenError(httpException, context);
    return updateWithGoogleException(forbiddenError, httpException);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getServerTemporarilyDownError(HttpException e, Object context) {
    IntegrationError.IntegrationErrorBuilder temporarilyDownError = super.getServerTemporarilyDownError(e, context);
    return updateWithGoogleException(temporarilyDownError, e);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getInternalServerError(HttpException e, Object context) {
    IntegrationError.IntegrationErrorBuilder internalServerError = super.getInternalServerError(e, context);
    return updateWithGoogleException(internalServerError, e);
  }

  @Override
  protected IntegrationError.IntegrationErrorBuilder getTooManyRequestsError(HttpException httpException, Object context) {
    //Unique format in the event of too many requests.
    IntegrationError.IntegrationErrorBuilder tooManyRequestError = super.getHttpExceptionErrorBuilder(httpException, RESOURCE_EXHAUSTED_KEY);
    return updateWithGoogleException(tooManyRequestError, httpException);
  }

  /**
   * Example: a 429 body {"error":{"status":"RESOURCE_EXHAUSTED","message":"Quota exceeded"}} gives
   * the parameter "RESOURCE_EXHAUSTED - 429" to the googleMessageReturnError text and sets the
   * detail to "Quota exceeded".
   */
  private IntegrationError.IntegrationErrorBuilder updateWithGoogleException(IntegrationError.IntegrationErrorBuilder errorBuilder,
                                                                             HttpException e) {
    Optional<Map<String, Object>> optionalGoogleErrorMap = getGoogleErrorMap(e);
    if (optionalGoogleErrorMap.isPresent()) {
      Map<String, Object> error = optionalGoogleErrorMap.get();

      String messageParameters = "";

      // For HTTP 200 the parameter stays an empty string, so the localized message carries no
      // status or code.
      if (e.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
        messageParameters = String.format("%s - %s", error.get(RESPONSE_STATUS_KEY), e.getStatusLine().getStatusCode());
      }

      String googleMessage = templateLocalizer.getText(GOOGLE_MESSAGE_RETURN_ERROR_KEY, messageParameters);
      errorBuilder.message(googleMessage);
      // The Google "message" value must be a String or the cast fails.
      errorBuilder.detail((String) error.get(RESPONSE_MESSAGE_KEY));
      return errorBuilder;
    }
    return errorBuilder;
  }

  /**
   * Returns null when the body cannot be parsed or has no error object, and subclasses compare the
   * result with equals on a constant, which handles null.
   */
  protected String getGoogleErrorStatus(HttpException e) {
      Optional<Map<String, Object>> error = getGoogleErrorMap(e);
    return error.isPresent() ? (String) error.get().get(RESPONSE_STATUS_KEY) : null;
  }

  private Optional<Map<String, Object>> getGoogleErrorMap(HttpException e) {
      Map<String, Object> body = null;
    try {
        // The body is parsed again on every call; malformed JSON raises an IOException, which is
        // treated as "no Google error".
        body = new ObjectMapper().readValue(e.getBody(), GoogleNLClient.MAP_TYPE_REFERENCE);
    } catch (IOException ioException) {
      return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> error = (Map<String, Object>) body.get(RESPONSE_ERROR_KEY);
    return Optional.ofNullable(error);
  }
}
