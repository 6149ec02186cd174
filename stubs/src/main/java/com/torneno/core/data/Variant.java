// Stand-in for the platform: a value that remembers the actual type of what it holds. It answers
// the held value's type and Java value; a value of type Any Type (Type.VARIANT) stores a Variant.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Variant extends Value {
  private static final long serialVersionUID = 1L;

  public Variant(Value value) {
    super(unwrap(value).getType(), unwrap(value).getValue());
  }

  private static Value unwrap(Value value) {
    Value v = value == null ? Type.NULL.nullValue() : value;
    while (v.getType() == Type.VARIANT && v.getValue() != null) {
      v = (Value) v.getValue();
    }
    return v.getType() == Type.VARIANT ? Type.NULL.nullValue() : v;
  }

  @Override
  public boolean isVariant() {
    return true;
  }
}
