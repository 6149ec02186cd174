/*
 * Each instance builds one MergeBehavior when it is created and passes every merge to it. The
 * builder receives four rules in this order: the local-type property-state rule, dictionary
 * merging through MapMergeStrategy, right-first list concatenation, and finally a clobber rule
 * whose selector accepts every pair.
 */
package com.torneno.connectedsystems.templateframework.util.mergers;

import com.torneno.connectedsystems.templateframework.util.CstfMapFactory;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeAlgorithm;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeBehavior;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.ClobberMergeStrategy;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.MapMergeStrategy;
import com.torneno.connectedsystems.templateframework.util.mergers.diffs.LocalTypePropertyStateMergeRuleForObjectDiff;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class CstfDictionaryDiffMerger {
    private MergeBehavior mergeBehavior = getMergeBehavior();
    
    public Value<Dictionary> merge(Value lhs, Value rhs) {
        return mergeBehavior.merge(lhs, rhs);
    }

    private MergeBehavior getMergeBehavior() {
        // Both the custom rule and the map strategy share this factory, whose switch always
        // answers true, so the maps they build are Dictionary values.
        final CstfMapFactory mapFactory = new CstfMapFactory(() -> true);
        return new MergeBehavior.Builder()
               .withCustomRule(new LocalTypePropertyStateMergeRuleForObjectDiff(mapFactory))
               .withDictionaryBehavior(new MapMergeStrategy(mapFactory))
               .withListBehavior(MergeAlgorithm.List.RIGHT_FIRST_CONCAT)
               .withCustomRule((lhs, rhs, context) -> true, new ClobberMergeStrategy())
               .build();
    }
}
