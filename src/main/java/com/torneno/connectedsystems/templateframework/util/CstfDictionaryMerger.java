/*
 * Merges two dictionary values by handing them to the map merger, whose factory switch always
 * answers true and so builds Dictionary values, then casts the result.
 */
package com.torneno.connectedsystems.templateframework.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class CstfDictionaryMerger {
    private CstfAbstractTalsatraMapMerger underlyingMerger;
    public CstfDictionaryMerger() {
        underlyingMerger = new CstfAbstractTalsatraMapMerger(new CstfMapFactory(() -> true));
    }

    public Value<Dictionary> merge(Value lhs, Value rhs) {
        return (Value<Dictionary>) (Value) underlyingMerger.merge(lhs, rhs);
    }
}
