package com.torneno.connectedsystems.http.converter;

import com.torneno.connectedsystems.http.functions.IntegrationOverrideExceptionFunction;

/**
 * This class centralizes logic around wrapping executions expressions that are executed during template evaluation.
 * The types of wrappers that can be used can all be seen below:
 * <ul>
 *   <li><code>a!connectedsystems_serviceInvoker_v2(expr</code></li>
 *   <li>{@link IntegrationOverrideExceptionFunction}</li>
 *   <li><code>a!integrationdesigner_httpRead_v3(expr</code>, <code>a!integrationdesigner_httpWrite_v3(expr</code></li>
 * </ul>
 */
public final class ExpressionWrapper {
  /**
   * The service invoker function
   */
  private static final String OUTBOUND_INTEGRATION_SERVICE_INVOKER_BINDING = "a!connectedsystems_serviceInvoker_v2(";

  /**
   * The function that runs a Read
   */
  public static final String OUTBOUND_INTEGRATION_READ_BINDING = "a!integrationdesigner_httpRead_v3(";

  /**
   * The function that runs a Write
   */
  public static final String OUTBOUND_INTEGRATION_WRITE_BINDING = "a!integrationdesigner_httpWrite_v3(";

  /**
   * Each wrap method adds one layer outside the current text, so the last call is outermost; e.g.
   * wrapInHttpFunc(false) then wrapInOverrideFunc() on "x" gives
   * FN_ID(a!integrationdesigner_httpRead_v3(x)).
   */
  private String expression;

  /**
   * Initialize {@link ExpressionWrapper} using an {@link ExecutionExpressionBuilder}
   *
   * @param expressionBuilder A builder that was in the process of building an execution expression string
   */
  public static ExpressionWrapper using(ExecutionExpressionBuilder expressionBuilder) {
    // Copies the builder's text now; later appends to the builder do not change this wrapper.
    return new ExpressionWrapper(expressionBuilder.build());
  }

  /**
   * Initialize {@link ExpressionWrapper} using the initial expression
   *
   * @param expression The complete expression to be wrapped
   */
  private ExpressionWrapper(String expression) {
    this.expression = expression;
  }

  /**
   * Wraps the expression in {@link IntegrationOverrideExceptionFunction}
   */
  public ExpressionWrapper wrapInOverrideFunc() {
    // Mutates and returns this same instance, so calling a wrap method twice adds two layers.
    expression = IntegrationOverrideExceptionFunction.FN_ID + "(" + expression + ")";
    return this;
  }

  /**
   * Wraps the expression in the {@link ExpressionWrapper#OUTBOUND_INTEGRATION_WRITE_BINDING} function if
   * the http write mode argument is write or the {@link ExpressionWrapper#OUTBOUND_INTEGRATION_READ_BINDING}
   * function otherwise.
   *
   * @param httpWriteModeIsWrite whether the http write mode is write
   */
  public ExpressionWrapper wrapInHttpFunc(boolean httpWriteModeIsWrite) {
    // The binding constants already end with an opening parenthesis, so only the closing one is
    // added here.
    String httpFunction = httpWriteModeIsWrite ? OUTBOUND_INTEGRATION_WRITE_BINDING : OUTBOUND_INTEGRATION_READ_BINDING;
    expression = httpFunction + expression + ")";
    return this;
  }

  /**
   * Wraps the expression in the service invoker function
   * <p>Used in place of the Read and Write expression wrappers</p>
   */
  public ExpressionWrapper wrapInServiceInvokerFunc() {
    expression = OUTBOUND_INTEGRATION_SERVICE_INVOKER_BINDING + expression + ")";
    return this;
  }

  /**
   * @return the wrapped expression
   */
  public String get() {
    return expression;
  }
}
