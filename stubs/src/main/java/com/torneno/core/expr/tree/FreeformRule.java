// Stand-in for the platform: an expression kept as a rule of its own (its one child is the body).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public class FreeformRule extends Tree {
  private static final long serialVersionUID = 1L;

  public FreeformRule(TokenText source, Tree body) {
    super(source, new Tree[] {body});
  }

  @Override
  public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
    return getBody()[0].eval(evalPath, context);
  }
}
