// Stand-in for the platform: name: value in an expression. Inside with() it defines a local; inside
// braces a dictionary entry; in a call a keyword argument. Elsewhere it cannot be evaluated.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public class AssignOperator extends Tree {
  private static final long serialVersionUID = 1L;

  public AssignOperator(TokenText source, Tree name, Tree value) {
    super(source, new Tree[] {name, value});
  }

  @Override
  public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
    throw new ScriptException("Expression evaluation error: an assignment (" + this + ") is not allowed here");
  }
}
