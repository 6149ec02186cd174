package com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.Selector;
import com.torneno.core.expr.portable.Value;

/**
 * Selector implementation used to determine if a given value is or is not a list type.
 */
public class ListSelector implements Selector {
  private static final ListSelector instance = new ListSelector();

  /**
   * Gets the single ListSelector instance itself.
   *
   * @return the ListSelector instance itself.
   */
  public static ListSelector getInstance() {
    return instance;
  }

  @Override
  public boolean matches(
    Value lhs, Value rhs,
    MergeContext context) {
    // One side may be null but not both. For example, null with a list matches, while null with
    // null never does and falls through to other rules.
    return isListOrNull(lhs) && isListOrNull(rhs) && (!Value.isNull(lhs) || !Value.isNull(rhs));
  }

  private static boolean isListOrNull(Value listValue) {
    if (Value.isNull(listValue)) {
      return true;
    }
    return listValue.getType().isListType();
  }
}
