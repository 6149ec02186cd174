// Stand-in for the platform: a set of functions by id, contributed to the expression engine as a
// bean; expressions evaluated by the engine call them by id.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionSupplier {
  private static final Map<Id, Function> ENGINE = new ConcurrentHashMap<>();

  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, ? extends Function> functions) {
    this.functions = Collections.unmodifiableMap(new LinkedHashMap<>(functions));
    ENGINE.putAll(functions);
  }

  /** The function of that id some supplier contributed to the expression engine, or null. */
  public static Function find(Id id) {
    return ENGINE.get(id);
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
