// Stand-in for the platform: a node of a parsed expression. eval evaluates it in a context.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class Tree implements Serializable {
  private static final long serialVersionUID = 1L;

  protected final TokenText source;
  private final Tree[] body;

  protected Tree(TokenText source, Tree[] body) {
    this.source = source;
    this.body = body == null ? new Tree[0] : body;
  }

  /** The node's children. */
  public Tree[] getBody() {
    return body.clone();
  }

  public abstract Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException;

  @Override
  public String toString() {
    return String.valueOf(source);
  }
}
