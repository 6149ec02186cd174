package com.torneno.connectedsystems.contracts;

import com.torneno.core.expr.portable.Value;

/**
 * Converts a {@link com.torneno.core.expr.portable.Value} into an expression.
 */
public interface ValueExpressionConverterService {

  /**
   * Returns an expression representation of the provided {@link  com.torneno.core.expr.portable.Value}
   *
   * @param value - the Value to convert
   * @return An expression representing the Value
   */
  String valueToExecutionExpr(Value value);
}
