package com.torneno.connectedsystems.contracts;

import com.torneno.core.expr.portable.Value;

/**
 * Implementations render a Value back into expression source text.
 */
public interface ConnectedSystemTemplateDataExpressionWriter {

  /**
   * Returns an expression representation of the provided {@link  com.torneno.core.expr.portable.Value}
   *
   * @param value - the Value to convert
   * @return An expression representing the Value
   */
  String toExpression(Value value);
}
