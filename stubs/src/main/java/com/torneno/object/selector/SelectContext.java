// Stand-in for the platform: the expression context an object query runs in.
package com.torneno.object.selector;

import com.torneno.core.expr.TalsatraScriptContext;

public class SelectContext {
  private final TalsatraScriptContext context;

  public SelectContext(TalsatraScriptContext context) {
    this.context = context;
  }

  public TalsatraScriptContext getContext() {
    return context;
  }
}
