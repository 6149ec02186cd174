// Stand-in for the platform: the path of nested evaluations a call sits in.
package com.torneno.core.expr;

import java.io.Serializable;

public final class EvalPath implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final EvalPath ROOT = new EvalPath(null, "");

  private final EvalPath parent;
  private final String segment;

  private EvalPath(EvalPath parent, String segment) {
    this.parent = parent;
    this.segment = segment;
  }

  public static EvalPath init() {
    return ROOT;
  }

  public EvalPath add(String segment) {
    return new EvalPath(this, segment);
  }

  @Override
  public String toString() {
    return parent == null ? segment : parent + "/" + segment;
  }
}
