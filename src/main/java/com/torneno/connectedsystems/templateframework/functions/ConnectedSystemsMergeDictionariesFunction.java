/*
 * Merges two dictionary values for an internal script function. It takes the first two arguments
 * as left and right operands and delegates to CstfDictionaryMerger. The merged value is returned
 * unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.util.CstfDictionaryMerger;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * Internal use only
 */
public class ConnectedSystemsMergeDictionariesFunction extends Function {

  private static final long serialVersionUID = 1L;
  public static final String FN_NAME = "connectedsystems_mergeDictionaries";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * A single merger instance per function; it is marked transient.
   */
  private final transient CstfDictionaryMerger dictionaryMerger = new CstfDictionaryMerger();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Arguments are read by position: index 0 is the left operand and index 1 the right operand.
    Value lhs = value[0];
    Value rhs = value[1];

    // CstfDictionaryMerger combines the two values and defines how conflicting keys are resolved.
    Value mergedDictionary = dictionaryMerger.merge(lhs, rhs);
    return mergedDictionary;
  }
}
