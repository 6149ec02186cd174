/*
 * Decides whether a rule applies to a pair of values in a given merge context.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder;

import com.torneno.core.expr.portable.Value;

@FunctionalInterface
public interface Selector {
    boolean matches(Value lhs, Value rhs, MergeContext context);
}
