// Stand-in for the platform: a function of the expression language. The engine calls eval with
// the evaluated arguments; keywords name the arguments for keyword-style calls.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  private String[] keywords;

  public abstract Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) throws ScriptException;

  /** Fails (ParameterCountException) unless the function was given from min to max arguments. */
  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }

  public void setKeywords(String... keywords) {
    this.keywords = keywords == null ? null : keywords.clone();
  }

  public String[] getKeywords() {
    return keywords == null ? null : keywords.clone();
  }

  /** True where the function's calls are left out of evaluation traces. */
  public boolean hideFromTrace() {
    return false;
  }

  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NONE;
  }
}
