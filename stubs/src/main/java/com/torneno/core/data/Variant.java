// Stand-in for the platform: a value that remembers the actual type of what it holds. It answers
// the held value's type and Java value; a value of type Any Type (Type.VARIANT) stores a Variant,
// so a Variant of a Variant answers Type.VARIANT and the inner Variant.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Variant extends Value {
  private static final long serialVersionUID = 1L;

  public Variant(Value value) {
    super(value == null ? Type.NULL : value.getType(), value == null ? null : value.getValue());
  }
}
