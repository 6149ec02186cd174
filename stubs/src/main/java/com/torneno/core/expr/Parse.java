// Stand-in for the platform: a parsed expression: its text and its tree.
package com.torneno.core.expr;

public final class Parse {
  private final String expression;
  private final Tree parseTree;

  Parse(String expression, Tree parseTree) {
    this.expression = expression;
    this.parseTree = parseTree;
  }

  public String getExpression() {
    return expression;
  }

  public Tree getParseTree() {
    return parseTree;
  }
}
