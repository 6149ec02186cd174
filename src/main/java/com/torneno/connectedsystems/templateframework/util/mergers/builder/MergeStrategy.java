/*
 * Merges two values, using the context to merge nested values through the same rules.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder;

import com.torneno.core.expr.portable.Value;

public interface MergeStrategy {
    Value merge(Value lhsValue, Value rhsValue, MergeContext context);
}
