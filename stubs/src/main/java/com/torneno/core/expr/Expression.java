// Stand-in for the platform: expression text with the state its transformations left on it.
package com.torneno.core.expr;

public final class Expression {
  private final String text;
  private final Object transformationState;

  private Expression(String text, Object transformationState) {
    this.text = text;
    this.transformationState = transformationState;
  }

  public static Expression of(String text, Object transformationState) {
    return new Expression(text, transformationState);
  }

  public String getText() {
    return text;
  }

  public Object getTransformationState() {
    return transformationState;
  }
}
