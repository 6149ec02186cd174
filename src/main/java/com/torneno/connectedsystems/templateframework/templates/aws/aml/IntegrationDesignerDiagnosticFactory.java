/*
 * Static helpers that build designer diagnostics for one prediction call, successful or failed.
 * Unless the execution context has diagnostics enabled, both entry points return an empty
 * diagnostic; when it is enabled they attach the request parameters, a response map and the
 * elapsed time, and the failure path also attaches the IntegrationError. Response maps are built
 * from HTTP headers, with the request id header pulled out and placed separately.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.services.machinelearning.model.AmazonMachineLearningException;
import com.amazonaws.services.machinelearning.model.PredictResult;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public final class IntegrationDesignerDiagnosticFactory {

  // Diagnostic data keys
  public static final String RESPONSE_EXCEPTION_KEY = "Raw Response";
  public static final String PREDICT_RESULT = "Predict Result";
  public static final String REQUEST_ID_KEY = "x-amzn-RequestId";

  /**
   * Private so the class is used only through its static methods.
   */
  private IntegrationDesignerDiagnosticFactory() {
  }

  public static IntegrationDesignerDiagnostic createIntegrationDesignerDiagnosticSuccessCase(
      PredictResult predictResponse,
      Map<String, Object> requestParams,
      ExecutionContext executionContext,
      long timeInMilliseconds) {
    final IntegrationDesignerDiagnosticBuilder builder = IntegrationDesignerDiagnostic.builder();
    // With diagnostics disabled, the returned diagnostic carries none of the request, response or
    // timing data.
    if (executionContext.isDiagnosticsEnabled()) {
      Map<String, Object> requestDiagnostic = createRequestDiagnostic(requestParams);
      Map<String, Object> responseDiagnostic = createResponseDiagnostic(predictResponse);
      addDiagnostics(builder, requestDiagnostic, responseDiagnostic, timeInMilliseconds);
    }
    return builder.build();
  }

  public static IntegrationDesignerDiagnostic createIntegrationDesignerDiagnosticErrorCase(
      IntegrationError integrationError,
      Exception exception,
      Map<String, Object> requestParams,
      ExecutionContext executionContext,
      long timeInMilliseconds) {
    IntegrationDesignerDiagnosticBuilder builder = IntegrationDesignerDiagnostic.builder();
    if (executionContext.isDiagnosticsEnabled()) {
      Map<String, Object> requestDiagnostic = createRequestDiagnostic(requestParams);
      Map<String, Object> responseDiagnostic = createResponseDiagnostic(exception);
      // The error diagnostic is chained after request, response and timing, on the builder that
      // addDiagnostics returns.
      builder = addDiagnostics(builder, requestDiagnostic, responseDiagnostic, timeInMilliseconds)
          .addErrorDiagnostic(integrationError);
    }
    return builder.build();
  }

  private static IntegrationDesignerDiagnosticBuilder addDiagnostics (
      IntegrationDesignerDiagnosticBuilder builder,
      Map<String, Object> requestDiagnostic,
      Map<String, Object> responseDiagnostic,
      long timeInMilliseconds) {
    return builder
        .addRequestDiagnostic(requestDiagnostic)
        .addResponseDiagnostic(responseDiagnostic)
        .addExecutionTimeDiagnostic(timeInMilliseconds);
  }

  private static Map<String, Object> createResponseDiagnostic(final Exception exception) {
    if (exception instanceof  AmazonMachineLearningException) {
      AmazonMachineLearningException sdkException = (AmazonMachineLearningException) exception;
      String rawResponseContent = sdkException.getRawResponseContent();
      // Headers are copied into a new HashMap so the request id can be removed without changing
      // the exception's own map.
      Map<String, Object> headers = Maps.newHashMap(sdkException.getHttpHeaders());
      // Removing the id before putAll keeps that key from being added twice, which
      // ImmutableMap.Builder rejects at build time, and lets it be placed last, after the raw
      // response.
      String requestId = (String) headers.remove(REQUEST_ID_KEY);
      ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
      builder.putAll(headers).put(RESPONSE_EXCEPTION_KEY, rawResponseContent);
      // The id is added only when the header was present, since ImmutableMap does not accept null
      // values.
      if (requestId != null) {
        builder.put(REQUEST_ID_KEY, requestId);
      }
      return builder.build();
    } else {
      // Exceptions other than service exceptions give an empty response map.
      return new HashMap<String, Object>();
    }
  }

  private static Map<String, Object> createRequestDiagnostic(final Map<String, Object> requestTab) {
    // Request parameters are passed through as the same map, with no copy.
    return requestTab;
  }

  private static Map<String, Object> createResponseDiagnostic(PredictResult response) {
    Map<String, Object> headers = Maps.newHashMap(response.getSdkHttpMetadata().getHttpHeaders());
    if (headers != null) {
      String requestId = (String) headers.remove(REQUEST_ID_KEY);
      // ImmutableMap keeps insertion order, so the request id comes first, then the other headers,
      // then the prediction result as its toString text.
      return ImmutableMap.<String, Object>builder()
          .put(REQUEST_ID_KEY, requestId)
          .putAll(headers)
          .put(PREDICT_RESULT, response.toString())
          .build();
    }
    return null;
  }
}
