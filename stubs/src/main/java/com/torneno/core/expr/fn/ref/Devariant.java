// Stand-in for the platform: unwraps values of type Any Type to the value they hold.
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public final class Devariant {
  private Devariant() {
  }

  public static Value devariant(Value value) {
    if (value == null) {
      return null;
    }
    Value v = Type.devariant(value);
    return v instanceof Variant ? new Value(v.getType(), v.getValue()) : v;
  }
}
