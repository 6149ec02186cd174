// Stand-in for the platform: the common part of dictionaries, maps and records: named fields in
// insertion (or declared) order, each held as a Value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public abstract class AbstractTalsatraMap<V extends Value> implements FieldAddressable, Serializable {
  private static final long serialVersionUID = 1L;

  /** The value under the key, or null where there is no such key. */
  public abstract V get(String key);

  @Override
  public V getValue(String key) {
    return get(key);
  }

  @Override
  public abstract String[] getFieldKeys();

  public abstract Set<Map.Entry<String, V>> entrySet();

  public abstract Set<String> keySet();

  /** A copy with the keys set to the values. */
  public abstract AbstractTalsatraMap<V> setAll(String[] keys, Value[] values);

  /** The values in key order. */
  public abstract Value[] getValues();

  @Override
  public boolean containsKey(String key) {
    return Arrays.asList(getFieldKeys()).contains(key);
  }

  /** The Java value under the key, looking through variants; null where there is none. */
  @Override
  public Object getAtKey(String key) {
    Value v = get(key);
    return v == null ? null : v.getRuntimeValue().getValue();
  }

  /** A map is a value, never null itself. */
  public boolean isNull() {
    return false;
  }

  public int size() {
    return getFieldKeys().length;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    AbstractTalsatraMap other = (AbstractTalsatraMap) o;
    return Arrays.equals(getFieldKeys(), other.getFieldKeys()) && Arrays.equals(getValues(), other.getValues());
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(getFieldKeys()) + Arrays.hashCode(getValues());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    String[] keys = getFieldKeys();
    Value[] values = getValues();
    for (int i = 0; i < keys.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(keys[i]).append(": ").append(values[i]);
    }
    return sb.append("]").toString();
  }
}
