/*
 * Assembles merge rules into one root strategy and runs it. The Builder collects rules, wrapping
 * each selector and strategy pair in a ComposedMergeRule, and build hands them to
 * RootCompositeMergerStrategy. Each merge call creates a MergeContext holding that root strategy,
 * so nested merges pass through the same rules again.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.rules.ComposedMergeRule;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors.ListSelector;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors.MapSelector;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.CompositeMergeStrategy;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.RuleNotFoundMergeStrategy;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Stack;

public final class MergeBehavior {
    private MergeStrategy merger;

    private MergeBehavior(Builder builder) {
        merger = builder.merger;
    }

    public Value merge(Value lhs, Value rhs) {
        return merger.merge(lhs, rhs, new MergeContext(merger));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Stack iterates like its Vector base, from the first rule added to the last, so the list
         * given to the root strategy keeps the order in which the with methods were called.
         */
        private Stack<MergeRule> rules = new Stack<MergeRule>();
        private RootCompositeMergerStrategy merger;

        /**
         * The MergeStrategy overloads pair the strategy with the shared MapSelector or
         * ListSelector, while the MergeAlgorithm overloads add the enum constant itself, which
         * matches through those same selectors.
         */
        public Builder withDictionaryBehavior(final MergeStrategy mergerFunction) {
            addRule(MapSelector.getInstance(), mergerFunction);
            return this;
        }

        public Builder withDictionaryBehavior(final MergeAlgorithm.Map mergeAlgorithm) {
            addRule(mergeAlgorithm);
            return this;
        }

        public Builder withListBehavior(final MergeStrategy mergerFunction) {
            addRule(ListSelector.getInstance(), mergerFunction);
            return this;
        }

        public Builder withListBehavior(final MergeAlgorithm.List mergeAlgorithm) {
            addRule(mergeAlgorithm);
            return this;
        }

        public Builder withCustomRule(Selector mergerFilter, MergeStrategy mergerFunction) {
            addRule(mergerFilter, mergerFunction);
            return this;
        }

        public Builder withCustomRule(MergeRule rule) {
            addRule(rule);
            return this;
        }

        private void addRule(MergeRule rule) {
            rules.add(rule);
        }

        private void addRule(Selector filter, MergeStrategy mergeStrategy) {
            addRule(new ComposedMergeRule(filter, mergeStrategy));
        }

        /**
         * Each call makes a new root strategy from the rules collected so far.
         */
        public MergeBehavior build() {
            merger = new RootCompositeMergerStrategy(rules);
            return new MergeBehavior(this);
        }
    }

    private static class RootCompositeMergerStrategy extends CompositeMergeStrategy {
        public RootCompositeMergerStrategy(List<MergeRule> mergeRules) {
            super(mergeRules);
        }

        @Override
        public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
            // The first rule whose matches returns true does the merge and its result is returned;
            // later rules are not consulted, even if they would also match the pair.
            for (MergeRule rule : filter) {
                if (rule.matches(lhsValue, rhsValue, context)) {
                    return rule.merge(lhsValue, rhsValue, context);
                }
            }
            // Reached only when no rule accepts the pair, and the outcome is left to
            // RuleNotFoundMergeStrategy.
            return new RuleNotFoundMergeStrategy().merge(lhsValue, rhsValue, context);
        }
    }
}
