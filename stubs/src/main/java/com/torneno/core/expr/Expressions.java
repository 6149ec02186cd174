// Stand-in for the platform: evaluates expression text in a context.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public final class Expressions {
  private Expressions() {
  }

  public static Value eval(TalsatraScriptContext context, EvalPath evalPath, String expression) throws ScriptException {
    return ParseFactory.create(expression).getParseTree().eval(evalPath, context);
  }
}
