// Stand-in for the platform: whether a name is already taken by a function or rule the
// expression engine knows.
package com.torneno.rules.util;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionSupplier;

public final class RuleValidation {
  private RuleValidation() {
  }

  public static boolean isExistingFunctionName(String name) {
    for (Domain domain : Domain.values()) {
      if (FunctionSupplier.find(new Id(domain, name)) != null) {
        return true;
      }
    }
    return false;
  }
}
