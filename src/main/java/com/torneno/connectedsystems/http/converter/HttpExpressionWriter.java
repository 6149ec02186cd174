package com.torneno.connectedsystems.http.converter;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.IntegrationOutput;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class HttpExpressionWriter {
  public String toExpression(
      Dictionary sharedParameters,
      Dictionary parameters,
      boolean isWrite,
      String connectedSystemUuid,
      List<IntegrationOutput> integrationOutputs,
      Value<Dictionary> metadata
  ) {
    ExecutionExpressionBuilder expressionBuilder = new HttpIntegrationExpressionBuilder();
    expressionBuilder.append(ExpressionWritingConstants.METADATA, metadata);
    // Parameters and shared parameters are always appended, even when empty.
    expressionBuilder.append("parameters", Type.DICTIONARY.valueOf(parameters));
    expressionBuilder.append("sharedParameters", Type.DICTIONARY.valueOf(sharedParameters));
    // A blank uuid leaves the key out entirely, unlike the template writer, which always sends it.
    if (!StringUtils.isBlank(connectedSystemUuid)) {
      expressionBuilder.append("connectedSystemUuid", Type.STRING.valueOf(connectedSystemUuid));
    }

    if (isWrite) {
      expressionBuilder.append("onSuccess", OutboundIntegrationExpressionUtils.ON_SUCCESS_BINDING)
          .append("onError", OutboundIntegrationExpressionUtils.ON_ERROR_BINDING);
    }

    // Appended as an expression so this builder's expression converter writes it; the HTTP read or
    // write function then wraps first, with the override function outside it.
    expressionBuilder.append("integrationOutputExpression", Type.EXPRESSION.valueOf(formatIntegrationOutputs(integrationOutputs)));

    // @formatter:off
    return ExpressionWrapper.using(expressionBuilder)
        .wrapInHttpFunc(isWrite)
        .wrapInOverrideFunc()
    .get();
    // @formatter:on
  }

  /**
   * Formats the expressions of the integrationOutputs into a a!integrationdesigner_errorHandlingOverride
   * @param value list of IntegrationOutput
   * @return A 'a!integrationdesigner_errorHandlingOverride(success: ..., error: ...)' expression
   * where success/error expressions are the expressions entered by applications builders, or '{}' if there are no outputs
   */
  private String formatIntegrationOutputs(List<IntegrationOutput> value) {
    // A null or empty list yields "{}"; otherwise any output not given defaults to fv!success or
    // fv!error.
    if (value != null && !value.isEmpty()) {
      String success_expression = "fv!success";
      String error_expression = "fv!error";
      // Names other than success and error are ignored; if a name repeats, the last occurrence
      // wins.
      for (IntegrationOutput output : value) {

        if ("success".equals(output.getName())) {
          success_expression = output.getExpression().getValue();
        } else if ("error".equals(output.getName())) {
          error_expression = output.getExpression().getValue();
        }
      }
      // an empty success or error expression is replaced with fn!null()
      success_expression = replaceEmptyExpression(success_expression);
      error_expression = replaceEmptyExpression(error_expression);

      // e.g. success given as "x" and no error output gives
      // a!integrationdesigner_errorHandlingOverride(success: x, error: fv!error).
      return String.format("a!integrationdesigner_errorHandlingOverride(success: %s, error: %s)", success_expression, error_expression);
    }
    return "{}";
  }

  /**
   * This replaces an empty expression with fn!null()
   * @param errorOrSuccessExpr String expression to evaluate
   * @return if original value is empty, replace with fn!null(), else return original value
   */
  private String replaceEmptyExpression(String errorOrSuccessExpr) {
    // Only a zero-length string counts as empty; whitespace-only text is kept as it is.
    return errorOrSuccessExpr.isEmpty() ? "fn!null()" : errorOrSuccessExpr;
  }
}
