/*
 * Names ready-made list and map merge rules: each enum constant pairs a fixed MergeStrategy with
 * the shared selector for its kind, so one constant can be passed to the builder as a complete
 * MergeRule. matches asks ListSelector or MapSelector, and merge forwards the values and the same
 * context to the wrapped strategy.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors.ListSelector;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors.MapSelector;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.ConcatMergeStrategies;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.NonRecursiveMapMergeStrategies;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.ZipperMergeStrategies;
import com.torneno.core.expr.portable.Value;

public abstract class MergeAlgorithm {
    /**
     * Inside MergeAlgorithm this name hides java.util.List, which is why callers write
     * MergeAlgorithm.List.
     */
    public enum List implements MergeRule {
        LEFT_FIRST_CONCAT(new ConcatMergeStrategies.LeftFirstListConcat()),
        RIGHT_FIRST_CONCAT(new ConcatMergeStrategies.RightFirstListConcat()),
        LEFT_FIRST_ZIPPER(new ZipperMergeStrategies.LeftFirstZipperListFunction()),
        RIGHT_FIRST_ZIPPER(new ZipperMergeStrategies.RightFirstZipperListFunction());

        /**
         * Created once per constant when the enum loads, so the same strategy object serves every
         * behavior and every merge that uses this constant.
         */
        private final MergeStrategy mergeStrategy;

        List(MergeStrategy mergeStrategy) {
            this.mergeStrategy = mergeStrategy;
        }

        @Override
        public boolean matches(Value lhs, Value rhs, MergeContext context) {
            // Every constant matches through the same ListSelector, so choosing a constant changes
            // only how matched lists are combined, not which pairs are accepted.
            return ListSelector.getInstance().matches(lhs, rhs, context);
        }

        @Override
        public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
            return mergeStrategy.merge(lhsValue, rhsValue, context);
        }
    }

    /**
     * Mirrors List for maps: this name hides java.util.Map here, matching always goes through
     * MapSelector, and only the wrapped strategy differs between constants.
     */
    public enum Map implements MergeRule {
        LEFT_FIRST_NON_RECURSIVE_MERGE(new NonRecursiveMapMergeStrategies.LeftFirstNonRecursiveMapMerge()),
        RIGHT_FIRST_NON_RECURSIVE_MERGE(new NonRecursiveMapMergeStrategies.RightFirstNonRecursiveMapMerge()),
        LEFT_FIRST_ZIPPER(new ZipperMergeStrategies.LeftFirstZipperDictionaryFunction()),
        RIGHT_FIRST_ZIPPER(new ZipperMergeStrategies.RightFirstZipperDictionaryFunction());

        private final MergeStrategy mergeStrategy;

        Map(MergeStrategy mergeStrategy) {
            this.mergeStrategy = mergeStrategy;
        }

        @Override
        public boolean matches(Value lhs, Value rhs, MergeContext context) {
            return MapSelector.getInstance().matches(lhs, rhs, context);
        }

        @Override
        public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
            return mergeStrategy.merge(lhsValue, rhsValue, context);
        }
    }
}
