/*
 * Fails a merge that no rule handles, throwing an unchecked exception that names both value types
 * and the current property key.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.expr.portable.Value;

public class RuleNotFoundMergeStrategy implements MergeStrategy {
  @Override
  public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
    // A null value shows its type as null, but the context must be non-null.
    throw new RuntimeException(String.format(
      "No rule found for merging lhs of type '%s' and rhs of type '%s' in the current context.  Path: %s",
      lhsValue == null ? null : lhsValue.getType(),
      rhsValue == null ? null : rhsValue.getType(),
      context.getPropertyKey()));
  }
}
