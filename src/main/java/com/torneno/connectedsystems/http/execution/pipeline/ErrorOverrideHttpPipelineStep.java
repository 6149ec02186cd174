/*
 * Applies a user-defined error override to an HTTP result, then hands the rewritten result to the
 * next step. A result whose error is the response body conversion error skips the override and
 * continues unchanged. Otherwise, if the context carries an output executor, its output decides
 * the error info. An explicit errorCode takes precedence over an error record. The info is added
 * to diagnostics and the error code is logged as a metric. The success and error fields of the
 * original result are then replaced.
 */
package com.torneno.connectedsystems.http.execution.pipeline;

import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.connectedsystems.http.execution.error.ErrorInfoBundle;
import com.torneno.connectedsystems.http.execution.error.OverrideErrorHandlingErrorInfo;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.functions.IntegrationOutputExecutor;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.services.ServiceContext;

import java.util.Optional;

public class ErrorOverrideHttpPipelineStep extends AbstractHttpPipelineStep {

  public ErrorOverrideHttpPipelineStep(HttpPipeline next) {
    super(next);
  }

  @Override
  public Value<Dictionary> pipe(Value<Dictionary> result, PipelineContext pipelineContext) {

    // A body conversion failure passes straight through, so the override never sees or replaces
    // that error.
    if (jsonParsingErrorOccurred(result.getValue())) {
      return super.pipe(result, pipelineContext);
    } else {
      Value<Dictionary> overrideResult = performOverrideIfApplicable(result, pipelineContext);

      return super.pipe(overrideResult, pipelineContext);
    }
  }

  // Recognizes the response body conversion error by comparing the error title with its localized title
  private boolean jsonParsingErrorOccurred(Dictionary httpResult) {
    String jsonMessage = new ErrorInfoBundle("text.java.com.torneno.integrationdesigner.execution.error.HttpErrorInfo",
        "responseBodyConversion").getTitle();
    Object error = httpResult.getAtKey("error");
    return error instanceof Record
        && jsonMessage.equalsIgnoreCase((String) ((Record) error).get("title"));
  }

  /**
   * An absent executor means no override is configured, and the result is returned untouched with
   * no diagnostics or metric logging.
   */
  private Value<Dictionary> performOverrideIfApplicable(Value<Dictionary> result, PipelineContext pipelineContext) {
    DiagnosticBuilder diagnosticBuilder = pipelineContext.getDiagnosticBuilder();

    Optional<IntegrationOutputExecutor> integrationOutputExecutor = pipelineContext.getIntegrationOutputExecutor();
    if (integrationOutputExecutor.isPresent()) {
      return performIntegrationErrorOverride(result,
          integrationOutputExecutor.get(),
          diagnosticBuilder,
          pipelineContext.getServiceContext());
    } else {
      return result;
    }
  }

  private Value<Dictionary> performIntegrationErrorOverride(Value<Dictionary> result,
      IntegrationOutputExecutor integrationOutputExecutor,
      DiagnosticBuilder diagnosticBuilder,
      ServiceContext serviceContext) {

    // Everything below is driven by the executor's output dictionary, while the original result is
    // kept for the final merge.
    Value<Dictionary> overriddenResult = integrationOutputExecutor.execWithRuntimeBindingsFromResult(result);

    Dictionary overriddenResultDictionary = overriddenResult.getValue();

    // detailErrorOverrideEngaged -> the user has setup an error override that returned an OverrideErrorHandlingError
    String errorCode = (String) overriddenResultDictionary.getAtKey("errorCode");

    // Precedence example: output {errorCode, errorDetail} builds the info from those two strings
    // and the service context. Output with only a non-null error record builds the info from that
    // record and takes its code. Output with neither leaves the info and errorCode null, and both
    // are still passed to diagnostics and the metrics logger.
    boolean errorCodeOverrideEngaged = errorCode != null;
    OverrideErrorHandlingErrorInfo integrationErrorInfo = null;
    if (errorCodeOverrideEngaged) {
      integrationErrorInfo = toOverrideErrorInfo(overriddenResultDictionary, serviceContext);
    } else if (containsError(overriddenResultDictionary)) {
      integrationErrorInfo = toOverrideErrorInfo((Record) overriddenResultDictionary.getAtKey("error"));
      // Copying the code from the record lets the metrics logger report the same code whichever
      // branch produced the info.
      errorCode = integrationErrorInfo.getErrorCode();
    }
    addErrorToDiagnostics(diagnosticBuilder, integrationErrorInfo);
    HttpIntegrationProductMetricsLogger.logIntegrationExecutionFromErrorCode(errorCode);

    // The result is rebuilt from the original HTTP result, not from the override output.
    return applyFieldsToResult(overriddenResultDictionary, result.getValue(), integrationErrorInfo);
  }

  private OverrideErrorHandlingErrorInfo toOverrideErrorInfo(Dictionary resultDictionary, ServiceContext serviceContext) {
    return new OverrideErrorHandlingErrorInfo(serviceContext,
        (String) resultDictionary.getAtKey("errorCode"),
        (String) resultDictionary.getAtKey("errorDetail")
        );
  }

  private OverrideErrorHandlingErrorInfo toOverrideErrorInfo(Record errorRecord) {
    return new OverrideErrorHandlingErrorInfo(errorRecord);
  }

  private Value<Dictionary> applyFieldsToResult(Dictionary overriddenResultDictionary,
      Dictionary httpResult,
      OverrideErrorHandlingErrorInfo integrationErrorInfo) {
    // success is true only when there is no override error info and the overridden error equals
    // the null value. An absent key gives Java null, which equals() treats as unequal, so success
    // becomes false.
    Value success = integrationErrorInfo == null && Type.NULL.getNull().equals(overriddenResultDictionary.get("error")) ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    // With no override info, the output's own error value is passed through as is, which may be
    // the null value or Java null.
    Value error = integrationErrorInfo == null
        ? (Value) overriddenResultDictionary.get("error")
        : integrationErrorInfo.toIntegrationErrorCdt();

    // Only success and error are replaced; every other field keeps its value from the original
    // HTTP result.
    return FluentDictionary.fromExistingDictionary(httpResult)
        .put("success", success)
        .put("error", error)
        .toValue();
  }

  private boolean containsError(Dictionary overriddenResultDictionary) {
    Value error = (Value) overriddenResultDictionary.get("error");
    boolean containsErrorKey = error != null;
    // Both a missing key (Java null) and an explicit null value count as no error, so only a real
    // value selects the record branch.
    boolean errorIsNotNull = !(Type.NULL.getNull().equals(error));
    return containsErrorKey && errorIsNotNull;
  }

  private void addErrorToDiagnostics(DiagnosticBuilder diagnosticBuilder, OverrideErrorHandlingErrorInfo overrideErrorHandlingErrorInfo) {
    diagnosticBuilder.addErrorInfoToDiagnostics(overrideErrorHandlingErrorInfo);
  }
}
