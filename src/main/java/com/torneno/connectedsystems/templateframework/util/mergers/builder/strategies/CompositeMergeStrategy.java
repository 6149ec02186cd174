package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeRule;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * MergeStrategy implementation used for chaining multiple MergeRules together.
 */
public class CompositeMergeStrategy implements MergeStrategy {
  /**
   * The filter is a list of merge rules that comprise the composite strategy.
   */
  protected List<MergeRule> filter;

  /**
   * Constructs a CompositeMergeStrategy from the provided ordered list of mergeRules; the first matching rule is used.
   *
   * @param mergeRules an ordered list of mergeRules.
   */
  public CompositeMergeStrategy(List<MergeRule> mergeRules) {
    // The list is copied so that later changes to the caller's list do not alter the rule order.
    filter = new ArrayList<>(mergeRules);
  }

  @Override
  public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {

    // Order matters: the first matching rule wins, and later matching rules never run for that
    // pair.
    for (MergeRule rule : filter) {
      if (rule.matches(lhsValue, rhsValue, context)) {
        return rule.merge(lhsValue, rhsValue, context);
      }
    }

    // When no rule matches, the pair goes back to the context's own merge with the same context
    // and property key.
    return context.merge(lhsValue, rhsValue, context);
  }
}
