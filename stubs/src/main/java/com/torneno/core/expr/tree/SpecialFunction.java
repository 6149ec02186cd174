// Stand-in for the platform: a function that gets its arguments unevaluated (as trees).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

public abstract class SpecialFunction extends Tree {
  private static final long serialVersionUID = 1L;

  protected SpecialFunction(TokenText source, Tree[] body) {
    super(source, body);
  }
}
