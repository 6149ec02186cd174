// Stand-in for the platform: special functions by id, contributed to the expression engine as a
// bean; the parser makes their nodes through these factories.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.SpecialFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpecialFunctionSupplier {
  private static final Map<Id, SpecialFactory> ENGINE = new ConcurrentHashMap<>();

  public SpecialFunctionSupplier(Map<Id, ? extends SpecialFactory> factories) {
    ENGINE.putAll(factories);
  }

  /** The factory of a special function some supplier contributed, or null. */
  public static SpecialFactory find(Id id) {
    return ENGINE.get(id);
  }
}
