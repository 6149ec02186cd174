// Stand-in for the platform: evaluates expression text in a context.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public final class Expressions {
  private Expressions() {
  }

  /** The value of the expression; a parse or evaluation error is thrown unchecked. */
  public static Value eval(TalsatraScriptContext context, EvalPath evalPath, String expression) {
    try {
      return ParseFactory.create(expression).getParseTree().eval(evalPath, context);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, ErrorCode.GENERIC_ERROR, e.getMessage());
    }
  }
}
