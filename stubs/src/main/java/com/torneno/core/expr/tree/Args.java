// Stand-in for the platform: the unevaluated arguments of a special function's call.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

import java.io.Serializable;

public final class Args implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String name;
  private final Tree[] body;

  private Args(String name, Tree[] body) {
    this.name = name;
    this.body = body;
  }

  /** No arguments yet. */
  public static Args newInstance(String name) {
    return new Args(name, new Tree[0]);
  }

  public static Args of(String name, Tree[] body) {
    return new Args(name, body.clone());
  }

  public String getName() {
    return name;
  }

  public Tree[] getBody() {
    return body.clone();
  }
}
