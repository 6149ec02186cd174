/*
 * Script function that takes one configuration descriptor and returns it prepared for diffing by
 * ObjectDiffConfigurationTransformer, using the evaluation context's session.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class TransformStateForDiffingFunction extends Function {

  private static final long serialVersionUID = 1L;

  private static final String FN_NAME = "connectedsystems_transformConfigForDiffing";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = {"configDescriptor"};

  private final transient ObjectDiffConfigurationTransformer objectDiffConfigurationTransformer;

  public TransformStateForDiffingFunction(
      ObjectDiffConfigurationTransformer objectDiffConfigurationTransformer) {
    // Registers the single keyword name for the argument.
    super.setKeywords(KEYWORDS);
    this.objectDiffConfigurationTransformer = objectDiffConfigurationTransformer;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context)
      throws ScriptException {
    check(value, 1, 1);
    Value configDescriptor = value[0];
    // The script context's session supplies what the transformer and its visitor need, including
    // the locale.
    return objectDiffConfigurationTransformer.transformConfiguration(
        configDescriptor, context.getSession());
  }
}
