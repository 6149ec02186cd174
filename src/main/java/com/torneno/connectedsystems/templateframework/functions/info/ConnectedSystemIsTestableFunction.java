/*
 * Script function reporting whether a connected system template is testable. It takes a template
 * id and a template key and delegates to the helper. The helper checks that both arguments are
 * Text, finds the template by key and applies isTestable. A null id, or a key with no matching
 * template, returns false instead of throwing.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemIsTestableFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_isTestable_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Transient, so the helper is not part of the function's serialized form; it is assigned once in
   * the constructor.
   */
  private final transient ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper;

  /**
   * Construct a ConnectedSystemIsTestableFunction object
   */
  public ConnectedSystemIsTestableFunction(ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper) {
      this.connectedSystemInfoFunctionHelper = connectedSystemInfoFunctionHelper;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    return connectedSystemInfoFunctionHelper.evaluateTemplateDescriptorPredicate(
    value,
    ConnectedSystemTemplateDescriptor::isTestable
    );
  }
}
