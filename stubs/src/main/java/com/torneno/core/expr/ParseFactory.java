// Stand-in for the platform: parses expressions (ScriptException where the text is not one).
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;

public final class ParseFactory {
  private ParseFactory() {
  }

  public static Parse create(String expression) throws ScriptException {
    return new Parse(expression, new ExpressionParser(expression).parse());
  }
}
