// Stand-in for the platform: a literal of an expression (text, number, boolean, null, type).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public class IsLiteral extends Tree {
  private static final long serialVersionUID = 1L;
  private final Value value;

  public IsLiteral(TokenText source, Value value) {
    super(source, null);
    this.value = value;
  }

  public Value getValue() {
    return value;
  }

  @Override
  public Value eval(EvalPath evalPath, TalsatraScriptContext context) {
    return value;
  }
}
