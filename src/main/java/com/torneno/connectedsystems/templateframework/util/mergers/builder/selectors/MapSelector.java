package com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.Selector;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Selector implementation used to determine if a given value is an abstract Talsatra Map type or not.
 */
public class MapSelector implements Selector {
  private static final MapSelector instance = new MapSelector();

  /**
   * Gets the single MapSelector instance itself.
   *
   * @return the MapSelector instance itself.
   */
  public static MapSelector getInstance() {
    return instance;
  }

  @Override
  public boolean matches(Value lhs, Value rhs, MergeContext context) {
    // As in ListSelector, one side may be null, but two nulls never match.
    return isAbstractTalsatraMapOrNull(lhs) &&
      isAbstractTalsatraMapOrNull(rhs) &&
      (!Value.isNull(lhs) || !Value.isNull(rhs));
  }

  private static boolean isAbstractTalsatraMapOrNull(Value value) {
    if (Value.isNull(value)) {
      return true;
    }

    // A variant is unwrapped one level, so a dictionary or map held in a variant still matches.
    if (value.isVariant()) {
      value = (Value)value.getValue();
    }

    Type type = value.getType();

    return Type.isOneOf(type, Type.DICTIONARY, Type.MAP);
  }
}
