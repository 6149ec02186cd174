// Stand-in for the platform: the expression engine (an expression's text with the state its
// stored identifiers were transformed with).
package com.torneno.core.expr;

import java.util.Map;

public final class Expression {
  private final String expression;
  private final Map<String, Object> transformationState;

  private Expression(String expression, Map<String, Object> transformationState) {
    this.expression = expression;
    this.transformationState = transformationState;
  }

  public static Expression of(String expression, Map<String, Object> transformationState) {
    return new Expression(expression, transformationState);
  }

  public String getExpression() {
    return expression;
  }

  public Map<String, Object> getTransformationState() {
    return transformationState;
  }
}
