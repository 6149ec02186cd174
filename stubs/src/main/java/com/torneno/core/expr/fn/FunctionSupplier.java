// Stand-in for the platform: a set of functions by id, contributed to the expression engine as a
// bean.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, ? extends Function> functions) {
    this.functions = Collections.unmodifiableMap(new LinkedHashMap<>(functions));
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
