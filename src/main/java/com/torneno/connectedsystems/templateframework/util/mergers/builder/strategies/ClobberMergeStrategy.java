/*
 * Merges by letting the right-hand value replace the left-hand one outright, with no recursion.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.expr.portable.Value;

public class ClobberMergeStrategy implements MergeStrategy {
  @Override
  public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
    // A null right side still wins over the left.
    return rhsValue;
  }
}
