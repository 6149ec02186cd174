package com.torneno.connectedsystems.templateframework.util.mergers.builder.rules;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeRule;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.Selector;
import com.torneno.core.expr.portable.Value;

/**
 * The MergeRule class is used to define the rules for determining whether a merge can be performed, and if so, what
 * strategy to use.  The MergeRule contains two main components - a Selector and a MergeStrategy.  The Selector is used
 * to determine whether the MergeRule applies to the case being considered, while the MergeStrategy is used to merge
 * the input values to produce a final result.
 */
public class ComposedMergeRule implements MergeRule {
  private final Selector selector;
  private final MergeStrategy mergeStrategy;

  /**
   * Gets the selector to be used for determining if this MergeRule should be used to merge the input values.
   *
   * @return the selector used by this MergeRule to determine whether it applies to the input values.
   */
  public Selector getSelector() {
    return selector;
  }

  /**
   * Gets the MergeStrategy that will be used to merge the inputs if this rule applies to a given case.
   *
   * @return the MergeStrategy that will be used to merge the inputs if this rule applies to a given case.
   */
  public MergeStrategy getMergeStrategy() {
    return mergeStrategy;
  }


  /**
   * Constructs a MergeRule from the given Selector and MergeStrategy.
   *
   * @param selector      the selector to be used to determine whether this rule applies on a given merge operation
   * @param mergeStrategy the MergeStrategy to be used to merge the input values if this rule applies
   */
  public ComposedMergeRule(
    Selector selector,
    MergeStrategy mergeStrategy) {
    // Neither argument is checked for null. A null selector or strategy only fails later, when
    // matches or merge is called.
    this.selector = selector;
    this.mergeStrategy = mergeStrategy;
  }

  @Override
  public Value merge(
    Value lhsValue, Value rhsValue,
    MergeContext context) {
    // merge never consults the selector, so it runs the strategy even when matches would return
    // false. Callers must check matches first, as CompositeMergeStrategy does.
    return mergeStrategy.merge(lhsValue, rhsValue, context);
  }

  @Override
  public boolean matches(
    Value lhs,
    Value rhs,
    MergeContext context) {
    return selector.matches(lhs, rhs, context);
  }

}
