/*
 * Carries the root merge strategy through recursive merges, together with the key of the property
 * being merged. newContext makes a child context with the same strategy and the new key and leaves
 * the current context unchanged.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder;

import com.torneno.core.expr.portable.Value;

public class MergeContext {
    private final MergeStrategy mergeStrategy;
    private String pathSegment;

    public MergeContext(MergeStrategy mergeStrategy) {
        this.mergeStrategy = mergeStrategy;
    }

    public Value merge(Value lhs, Value rhs, MergeContext context) {
        return mergeStrategy.merge(lhs, rhs, context);
    }

    public MergeContext newContext(String key) {
        MergeContext myNewContext = new MergeContext(mergeStrategy);
        myNewContext.setPropertyKey(key);
        return myNewContext;
    }

    private MergeContext setPropertyKey(String pathSegment) {
        this.pathSegment = pathSegment;
        return this;
    }
    public String getPropertyKey() {
        return pathSegment;
    }
}
