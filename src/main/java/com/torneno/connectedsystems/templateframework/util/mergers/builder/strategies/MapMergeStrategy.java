package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.CstfMapFactory;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentFieldAddressable;

import java.util.Map;

/**
 * Base map-based merge strategy that operates on all instances of the abstract TalsatraMap class.
 */
public class MapMergeStrategy implements MergeStrategy {
  protected final CstfMapFactory mapFactory;

  /**
   * Creates a MapMergeStrategy instance based upon the given map factory.
   * <p>
   * The map factory is used to construct the map implementation of the merged result, and the empty map used in
   * place of a null input.
   *
   * @param mapFactory the map factory to use to construct the merged map.
   */
  public MapMergeStrategy(CstfMapFactory mapFactory) {
    this.mapFactory = mapFactory;
  }

  @Override
  public Value merge(Value lhsAsValue, Value rhsAsValue, MergeContext context) {
    FluentFieldAddressable builder = mapFactory.builder();
    // A null side becomes the factory's empty map, so merging with null yields the other side's
    // entries.
    lhsAsValue = checkNullOrEmptyAndReturnDefault(lhsAsValue, mapFactory);
    rhsAsValue = checkNullOrEmptyAndReturnDefault(rhsAsValue, mapFactory);

    // The cast requires AbstractTalsatraMap storage. Unlike MapSelector, this does not unwrap a
    // variant.
    AbstractTalsatraMap<? extends Value> lhs =
      (AbstractTalsatraMap<? extends Value>)lhsAsValue.getValue();
    AbstractTalsatraMap<? extends Value> rhs =
      (AbstractTalsatraMap<? extends Value>)rhsAsValue.getValue();

    // Copy all LHS values in...
    for (Map.Entry<String, ? extends Value> entry : lhs.entrySet()) {
      String key = entry.getKey();
      Value lhsValue = lhs.get(key);

      builder.put(key, lhsValue);
    }

    // Write RHS value in, honoring overwrites...
    for (Map.Entry<String, ? extends Value> entry : rhs.entrySet()) {
      String key = entry.getKey();
      Value rhsValue = entry.getValue();

      // A key present on both sides is merged through the context under a child context for that
      // key. A key found only in rhs is copied unchanged.
      if (lhs.containsKey(key)) {
        Value lhsValue = lhs.get(key);

        MergeContext newContext = context.newContext(key);
        Value mergedValue = context.merge(lhsValue, rhsValue, newContext);

        // The merged value is stored under the child context's property key rather than the raw
        // key.
        builder.put(newContext.getPropertyKey(), mergedValue);
      } else {
        builder.put(key, rhsValue);
      }
    }

    Value mergedValue = builder.toValue();

    return mergedValue;
  }

  protected Value checkNullOrEmptyAndReturnDefault(
    Value value,
    CstfMapFactory mapFactory) {
    if (Value.isNull(value)) {
      return mapFactory.empty();
    } else {
      return value;
    }
  }
}
