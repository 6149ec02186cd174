// Stand-in for the platform: a lookup list[index, ...] (1-based indexes or keys); its body is the
// indexes.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public class ListAtIndices extends Tree {
  private static final long serialVersionUID = 1L;
  private final Tree list;

  public ListAtIndices(TokenText source, Tree list, Tree[] indices) {
    super(source, indices);
    this.list = list;
  }

  public Tree[] getIndices() {
    return getBody();
  }

  /** The value at the indexes in turn (list[1, 2] is list[1][2]). */
  @Override
  public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
    Value value = list.eval(evalPath, context);
    Tree[] indices = getBody();
    Value[] path = new Value[indices.length];
    for (int i = 0; i < indices.length; i++) {
      path[i] = indices[i].eval(evalPath, context);
    }
    return value.select(path, context.getSession());
  }
}
