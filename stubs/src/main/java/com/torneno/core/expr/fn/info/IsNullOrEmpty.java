// Stand-in for the platform: true for null, empty text, empty lists and empty dictionaries.
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public final class IsNullOrEmpty {
  private IsNullOrEmpty() {
  }

  public static boolean isNullOrEmpty(Value value) {
    Value v = Devariant.devariant(value);
    if (v == null || v.getValue() == null) {
      return true;
    }
    Object o = v.getValue();
    if (o instanceof String) {
      return ((String) o).isEmpty();
    }
    if (o instanceof Object[]) {
      return ((Object[]) o).length == 0;
    }
    if (o instanceof AbstractTalsatraMap) {
      return ((AbstractTalsatraMap) o).isEmpty();
    }
    return false;
  }
}
