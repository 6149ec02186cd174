// Stand-in for the platform: a value whose fields are reached by name (dictionaries, maps, records).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.List;

@SuppressWarnings("rawtypes")
public interface FieldAddressable {
  /** The field's value, or null where there is no such field. */
  Value getValue(String key);

  /** The field's Java value, or null. */
  Object getAtKey(String key);

  List<String> getFieldKeys();

  boolean containsKey(Object key);
}
