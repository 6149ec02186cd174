// Stand-in for the platform: a builder of a dictionary, map or record, field by field.
package com.torneno.core.util;

import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public interface FluentFieldAddressable {
  FluentFieldAddressable put(String key, Value value);

  Value toValue();
}
