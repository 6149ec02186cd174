package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Turns a Salesforce HTTP response into an IntegrationResponse: 200, 201 and 204 are successes,
 * 401 throws, and every other status becomes an error with designer-locale and execution-locale
 * variants.
 */
public class HttpResponseMapper {
  public static final String ERROR_CODE = "errorCode";
  public static final String MESSAGE = "message";
  public static final String STATUS_LINE = "Status Line";
  public static final String RESPONSE_BODY = "Body";
  public static final String SALESFORCE_ERROR_KEY = "errors";
  public static final String SALESFORCE_SUCCESS_KEY = "success";
  private final SalesforceLocalizer executionLocalizer;
  private final SalesforceLocalizer designerLocalizer;
  private final boolean useDiagnostics;
  /**
   * Each code here needs a localized "error.<code>" text; any other code falls back to
   * "error.unrecognized".
   */
  public static final Set<Integer> recognizedStatusCodes = ImmutableSet.of(400, 403, 404, 405, 415, 500);

  public HttpResponseMapper(ExecutionContext executionContext) {
    this.executionLocalizer = new SalesforceLocalizer(executionContext.getExecutionLocale());
    this.designerLocalizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
    this.useDiagnostics = executionContext.isDiagnosticsEnabled();
  }

  /**
   * Maps the Http Response to an IntegrationResponse.
   * @param response will be the Http response
   * @param diagnosticBuilder is a builder for an IntegrationDesignerDiagnostic object
   * @return the IntegrationResponse containing the result map, diagnostics, and integration errors (if applicable)
   * @throws IOException if there is a problem getting the JSON object in the response
   */
  public IntegrationResponse mapToIntegrationResponse(HttpResponse response, IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder)
      throws IOException {
    int statusCode = response.getStatusLine().getStatusCode();

    // A missing entity is treated as an empty body.
    String jsonEntity = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), Charset.forName("UTF-8"));

    if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_OK) {
      // The body must be a JSON object here; an empty body makes Jackson throw, which surfaces as
      // IOException.
      Map<String, Object> resultMap = getJsonResponseBody(jsonEntity);
      // The diagnostic body is serialized before the keys below are removed, so it still shows
      // 'success' and 'errors'.
      diagnosticBuilder = addResponseMapToDiagnostic(response, resultMap, diagnosticBuilder);
      IntegrationDesignerDiagnostic diagnostic = diagnosticBuilder.build();

      // The 'success' and 'errors' keys are not shown to the user.
      resultMap.remove(SALESFORCE_ERROR_KEY);
      resultMap.remove(SALESFORCE_SUCCESS_KEY);

      return IntegrationResponse.forSuccess(resultMap).withDiagnostic(diagnostic).build();
    }

    if (statusCode == HttpStatus.SC_NO_CONTENT) {
      // No body is parsed for 204, and the result is an empty map.
      diagnosticBuilder = addResponseMapToDiagnostic(response, diagnosticBuilder);
      IntegrationDesignerDiagnostic diagnostic = diagnosticBuilder.build();
      return IntegrationResponse.forSuccess(ImmutableMap.of()).withDiagnostic(diagnostic).build();
    }

    // Create integration errors
    return getIntegrationErrorResponse(response, jsonEntity, statusCode, diagnosticBuilder);
  }

  /**
   * Creates the IntegrationResponse with the IntegrationError from the API response
   * @param response is the http response from Salesforce
   * @param jsonEntity is the body as a string
   * @param statusCode is the status code of the response
   * @param diagnosticBuilder is the builder for a IntegrationDesignerDiagnostic
   * @return an IntegrationResponse with the Error from the API, and diagnostics
   * @throws IOException if there is a problem parsing the JSON
   */
  private IntegrationResponse getIntegrationErrorResponse(HttpResponse response,
      String jsonEntity, int statusCode, IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder)
      throws IOException {
    IntegrationError designerError;
    IntegrationError executionError;

    // 407 is Proxy Authorization error.  401 is Authorization error from invalid access tokens.
    if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
      // The raw body string is passed unparsed, so the diagnostic shows it as a quoted JSON
      // string.
      diagnosticBuilder = addResponseMapToDiagnostic(response, jsonEntity, diagnosticBuilder);
      designerError = proxyCredentialError(designerLocalizer);
      executionError = proxyCredentialError(executionLocalizer);
    } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
      // No response or diagnostic is built for 401; the exception goes straight to the caller.
      throw new ExpiredTokenException();
    } else {
      // Other error bodies must be a JSON array of objects: an empty body makes Jackson throw, and
      // an object body fails the cast with ClassCastException.
      List<Map<String, Object>> responseList = getJsonResponseBody(jsonEntity);
      diagnosticBuilder = addResponseMapToDiagnostic(response, responseList, diagnosticBuilder);
      designerError = createSalesforceIntegrationError(responseList, statusCode, designerLocalizer);
      executionError = createSalesforceIntegrationError(responseList, statusCode, executionLocalizer);
    }

    // The designer-locale error goes only into the diagnostic; the execution-locale error becomes
    // the response error.
    IntegrationDesignerDiagnostic diagnostic = diagnosticBuilder.addErrorDiagnostic(designerError).build();

    return IntegrationResponse.forError(executionError).withDiagnostic(diagnostic).build();
  }

  /**
   * Includes the Http Response headers and status line as part of the diagnostics.
   * @param response is the Http response
   * @param diagnosticBuilder is a builder for an IntegrationDesignerDiagnostic
   * @return the builder for an IntegrationDesignerDiagnostic with the Http Response included
   * @throws IOException if there is a problem parsing the JSON
   */
  private IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder addResponseMapToDiagnostic(HttpResponse response,
      IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder) throws IOException {

      return addResponseMapToDiagnostic(response,null,diagnosticBuilder);
  }

  /**
   * Includes the entire Http Response as part of the diagnostics.
   * @param response is the Http response
   * @param jsonResults is the parsed body, or null if there is none
   * @param diagnosticBuilder is a builder for an IntegrationDesignerDiagnostic
   * @return the builder for an IntegrationDesignerDiagnostic with the Http Response included
   * @throws IOException if there is a problem parsing the JSON
   */
  private IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder addResponseMapToDiagnostic(HttpResponse response,
      Object jsonResults,
      IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder) throws IOException {
    // With diagnostics off, the builder is returned unchanged and the body is never serialized.
    if (!this.useDiagnostics) {
      return diagnosticBuilder;
    }

    Map<String, Object> responseDiagnostic = getResponseHeaders(response);
    if(jsonResults==null){
      return diagnosticBuilder.addResponseDiagnostic(responseDiagnostic);
    }

    // Serializes whatever was parsed; a String argument becomes a quoted, escaped JSON string.
    String jsonPrettyPrint =
        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonResults);

    responseDiagnostic.put(RESPONSE_BODY, jsonPrettyPrint);

    return diagnosticBuilder.addResponseDiagnostic(responseDiagnostic);
  }

  /**
   * Headers keep the response's order. A repeated header name keeps only its last value, and the
   * status line is added last under "Status Line".
   */
  private Map<String, Object> getResponseHeaders(HttpResponse response) {
    Map<String, Object> responseDiagnostic = new LinkedHashMap<>();

    for (Header header : response.getAllHeaders()) {
      responseDiagnostic.put(header.getName(), header.getValue());
    }
    responseDiagnostic.put(STATUS_LINE, response.getStatusLine().toString());
    return responseDiagnostic;
  }

  /**
   * Creates an IntegrationError detailing issues with the proxy credentials.
   * @param localizer is the SalesforceLocalizer, which provides localized text on the error
   * @return the IntegrationError detailing the proxy credentials issue
   */
  private IntegrationError proxyCredentialError(SalesforceLocalizer localizer) {
    return IntegrationError.builder()
                           .title(localizer.getTitle("error.invalidProxyCreds"))
                           .message(localizer.getMessage("error.invalidProxyCreds"))
                           .detail(localizer.getDetail("error.invalidProxyCreds"))
                           .build();
  }

  /**
   * Maps the jsonObject with the specified status code into the IntegrationError for the Connected System framework.
   * @param jsonResponse is the list of jsonObjects within the body of the Salesforce Response that includes
   *                     details for the given error.
   * @param statusCode is the http status code of the response
   * @return the IntegrationError with the title, message, and detail localized for the given locale.
   */
  private IntegrationError createSalesforceIntegrationError(List<Map<String, Object>> jsonResponse,
      int statusCode, SalesforceLocalizer localizer) {
    IntegrationError integrationError;

    // Only an empty JSON array reaches this branch; the status code is filled into the default
    // message.
    if (jsonResponse.isEmpty()) {
      integrationError = IntegrationError.builder()
          .title(localizer.getTitle("error.defaultIntegration"))
          .message(localizer.getText("error.defaultIntegration.message", statusCode))
          .build();
    } else {
      // Only the first error entry is reported; later entries appear only in the diagnostic body.
      Map<String, Object> responseMap = jsonResponse.get(0);

      boolean errorCodeHasMessage = recognizedStatusCodes.contains(statusCode);
      // For example, 404 looks up "error.404", while 418 looks up "error.unrecognized" with 418 as
      // its argument.
      String title = errorCodeHasMessage ? localizer.getText(String.format("error.%d", statusCode))
          : localizer.getText("error.unrecognized", statusCode);
      String message = localizer.getText("error.message", responseMap.get(ERROR_CODE));
      // The message value must be a string or absent; any other JSON type throws
      // ClassCastException.
      String detail = (String) responseMap.get(MESSAGE);

      integrationError = IntegrationError.builder()
          .title(title)
          .message(message)
          .detail(detail)
          .build();
    }

    return integrationError;
  }

  /**
   * Parses the response body as JSON.
   * @param jsonEntity is the body of the http response, in String format.
   * @return the Json Response in a java object.
   * @throws IOException if there is a problem parsing the body as a JSON object.
   */

  @SuppressWarnings("unchecked")
  private <T> T getJsonResponseBody(String jsonEntity) throws IOException {
    // Jackson's untyped mapping yields a LinkedHashMap for an object and an ArrayList for an
    // array. If that differs from the caller's expected type, the failure happens at the caller's
    // assignment, not here.
    Object jsonObject = new ObjectMapper().readValue(jsonEntity, new TypeReference<Object>() { });

    return (T) jsonObject;
  }
}
