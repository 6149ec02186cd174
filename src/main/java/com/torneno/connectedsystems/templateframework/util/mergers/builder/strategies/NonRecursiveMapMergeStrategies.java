package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Map;

/**
 * Provides the core implementations of merge strategies that non-recursively combine two dictionary maps.
 */
public class NonRecursiveMapMergeStrategies {
  /**
   * The merge is shallow: for a shared key, the second argument's value replaces the first whole,
   * with no recursion. For example, {a:1,b:2} then {b:3} gives a:1,b:3.
   */
  private static Value mergeDictionaries(Value firstValue, Value secondValue) {
    FluentDictionary builder = FluentDictionary.create();

    // Unlike MapMergeStrategy, null inputs are not replaced with an empty map, so both values must
    // hold AbstractTalsatraMap storage.
    AbstractTalsatraMap<? extends Value> firstDict = (AbstractTalsatraMap<? extends Value>)firstValue.getValue();
    AbstractTalsatraMap<? extends Value> secondDict = (AbstractTalsatraMap<? extends Value>)secondValue.getValue();

    for (Map.Entry<String, ? extends Value> entry : firstDict.entrySet()) {
      String key = entry.getKey();
      Value lhsEntryValue = firstDict.get(key);

      builder.put(key, lhsEntryValue);
    }

    // Entries of the second dictionary overwrite those of the first with the same key
    for (Map.Entry<String, ? extends Value> entry : secondDict.entrySet()) {
      String key = entry.getKey();
      Value rhsEntryValue = entry.getValue();

      builder.put(key, rhsEntryValue);
    }

    return builder.toValue();
  }

  /**
   * Merges two dictionaries, combining them non-recursively with the left side applied first.
   */
  public static class LeftFirstNonRecursiveMapMerge implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      // Lhs is applied first, so on a shared key the rhs value wins.
      return mergeDictionaries(lhsValue, rhsValue);
    }
  }

  /**
   * Merges two dictionaries, combining them non-recursively with the right side applied first.
   */
  public static class RightFirstNonRecursiveMapMerge implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      // The arguments are swapped, so rhs is applied first and the lhs value wins on a shared key.
      return mergeDictionaries(rhsValue, lhsValue);
    }
  }
}
