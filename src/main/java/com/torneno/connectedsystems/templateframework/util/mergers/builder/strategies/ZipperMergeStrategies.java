package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.FluentDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the core implementations of list and dictionary merge strategies that zip (alternating item by item) two
 * lists or dictionaries, combining them into one using some arbitrary but deterministic ordering logic.
 */
public class ZipperMergeStrategies {
  /**
   * This uses the default session, not anything from the MergeContext.
   */
  private static Value mergeLists(Value firstValue, Value secondValue) {
    Session defaultSession = DefaultSession.getDefaultSession();
    // Both inputs are cast to list-of-variant storage, so lists with different element types can
    // be interleaved.
    Variant[] firstArray = (Variant[])Type.LIST_OF_VARIANT.castStorage(firstValue, defaultSession);
    Variant[] secondArray = (Variant[])Type.LIST_OF_VARIANT.castStorage(secondValue, defaultSession);

    List<Variant> mergedList = new ArrayList<>();
    int maxSize = Math.max(firstArray.length, secondArray.length);

    // Items alternate by index, and once the shorter list runs out, the longer list's remaining
    // items follow in order. For example, [a,b,c] and [x] give [a,x,b,c].
    for (int i = 0; i < maxSize; i++) {
      if (i < firstArray.length) {
        mergedList.add(firstArray[i]);
      }

      if (i < secondArray.length) {
        mergedList.add(secondArray[i]);
      }
    }

    // The interleaved variants are passed through Devariant rather than returned as a plain list
    // of variant.
    return Devariant.devariant(Type.LIST_OF_VARIANT.valueOf(mergedList.toArray(new Variant[0])));
  }

  private static Value mergeDictionaries(Value firstValue, Value secondValue) {
    FluentDictionary builder = FluentDictionary.create();

    AbstractTalsatraMap<? extends Value> firstDict = (AbstractTalsatraMap<? extends Value>)firstValue.getValue();
    AbstractTalsatraMap<? extends Value> secondDict = (AbstractTalsatraMap<? extends Value>)secondValue.getValue();

    // Keys are walked by their field-key position, alternating sides. For example, keys a,b and
    // x,y,z are put in the order a,x,b,y,z.
    List<String> firstKeySet = firstDict.getFieldKeys();
    List<String> secondKeySet = secondDict.getFieldKeys();
    int maxSize = Math.max(firstKeySet.size(), secondKeySet.size());

    for (int i = 0; i < maxSize; i++) {
      if (i < firstKeySet.size()) {
        String key = firstKeySet.get(i);
        Value value = firstDict.get(key);

        builder.put(key, value);
      }

      if (i < secondKeySet.size()) {
        String key = secondKeySet.get(i);
        Value value = secondDict.get(key);

        builder.put(key, value);
      }
    }

    return builder.toValue();
  }

  /**
   * Merges two lists (i.e. values with Variant[] storage), zippering them with the left side given priority.
   */
  public static class LeftFirstZipperListFunction implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      return mergeLists(lhsValue, rhsValue);
    }
  }

  /**
   * Merges two lists (i.e. values with Variant[] storage), zippering them with the right side given priority.
   */
  public static class RightFirstZipperListFunction implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      // The arguments are swapped, so rhs takes the first slot at each index: lhs [a,b] and rhs
      // [x] give [x,a,b].
      return mergeLists(rhsValue, lhsValue);
    }
  }

  /**
   * Merges two dictionaries, zippering them with the left side given priority.
   */
  public static class LeftFirstZipperDictionaryFunction implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      return mergeDictionaries(lhsValue, rhsValue);
    }
  }

  /**
   * Merges two dictionaries, zippering them with the right side given priority.
   */
  public static class RightFirstZipperDictionaryFunction implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      // The arguments are swapped, so rhs keys take the first slot at each position.
      return mergeDictionaries(rhsValue, lhsValue);
    }
  }
}
