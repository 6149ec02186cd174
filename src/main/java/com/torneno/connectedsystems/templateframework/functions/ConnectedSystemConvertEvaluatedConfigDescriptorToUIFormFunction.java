/*
 * Exposes an internal script function that turns an already-evaluated configuration state into its
 * UI form. The function reads three positional arguments: the state value, the expected type as a
 * string, and a dictionary of all types. It hands them, together with the caller's session, to the
 * transformation chain reached through the injected Convert. The function keeps no state of its
 * own beyond that converter.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_toUIForm_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String STATE_KEY = "state";
  private static final String EXPECTED_TYPE_KEY = "expectedType";
  private static final String ALL_TYPES_KEY = "allTypes";

  private final transient Convert convert;

  public ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction(Convert convert) {
    // The keyword order (state, expectedType, allTypes) lines up with the positions 0, 1 and 2
    // that eval reads.
    setKeywords(new String[] {STATE_KEY, EXPECTED_TYPE_KEY, ALL_TYPES_KEY});
    this.convert = convert;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    Value state = value[0];
    // The raw argument must be a String, or the cast throws; TypeReference.parse then turns it
    // into a structured type.
    TypeReference expectedType = TypeReference.parse((String) value[1].getValue());
    Dictionary allTypes = (Dictionary) value[2].getValue();
    // The session comes from the script context, so the conversion runs with the caller's session
    // settings.
    return convert.fromEvaluatedExpression().toUIForm().transformState(state, allTypes, expectedType, scriptContext.getSession());
  }

}
