package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A token standing for an expression of the designer while a template runs; the framework maps
 * each id back to the expression it stands for.
 */
public final class Expression {

  private static final Expression EMPTY_EXPRESSION = new Expression(null);

  private final Integer id;

  private Expression(Integer id) {
    this.id = id;
  }

  public static Expression create(int id) {
    return new Expression(id);
  }

  /**
   * @return the one expression that stands for "no expression"
   */
  public static Expression emptyExpression() {
    return EMPTY_EXPRESSION;
  }

  public Integer getId() {
    return id;
  }

  public boolean isEmpty() {
    return id == null;
  }
}
