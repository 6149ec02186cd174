package com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.core.Data;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/**
 * Provides the core implementations of list merge strategies that concatenate two lists with no merge
 * logic applied (other than that of lhs winning vs. rhs winning).
 */
public class ConcatMergeStrategies {
  /**
   * This uses the default session, not anything from the MergeContext. Items of firstValue come
   * before items of secondValue, so [1,2] and [3] give [1,2,3].
   */
  private static Value concatLists(Value firstValue, Value secondValue) {
    Session defaultSession = DefaultSession.getDefaultSession();

    return Data.append(firstValue, secondValue, defaultSession);
  }

  /**
   * Merges two lists (i.e. values with Value[] storage), concatenating them with the left side given priority.
   */
  public static class LeftFirstListConcat implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      return concatLists(lhsValue, rhsValue);
    }
  }

  /**
   * Merges two lists (i.e. values with Value[] storage), concatenating them with the right side given priority.
   */
  public static class RightFirstListConcat implements MergeStrategy {
    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
      // The arguments are swapped so rhs items come first. For example, lhs [1,2] and rhs [3] give
      // [3,1,2].
      return concatLists(rhsValue, lhsValue);
    }
  }
}
