// Stand-in for the platform: the common part of dictionaries and maps: an unmodifiable
// java.util.Map of text keys in insertion order, each holding a Value. Changes (set, setAll,
// delete) answer a new map.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public abstract class AbstractTalsatraMap<V extends Value> extends AbstractMap<String, V>
    implements FieldAddressable, Serializable {
  private static final long serialVersionUID = 1L;

  final LinkedHashMap<String, V> entries;

  AbstractTalsatraMap(LinkedHashMap<String, V> entries) {
    this.entries = entries;
  }

  /** The value under the key, or null where there is no such key. */
  @Override
  public V get(Object key) {
    return entries.get(key);
  }

  @Override
  public V getValue(String key) {
    return entries.get(key);
  }

  /** The Java value under the key, looking through variants; null where there is none. */
  @Override
  public Object getAtKey(String key) {
    V v = entries.get(key);
    return v == null ? null : v.getRuntimeValue().getValue();
  }

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(key);
  }

  @Override
  public List<String> getFieldKeys() {
    return Collections.unmodifiableList(new ArrayList<>(entries.keySet()));
  }

  public String[] getKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  /** The values in key order. */
  public Value[] getValues() {
    return entries.values().toArray(new Value[0]);
  }

  @Override
  public Set<Map.Entry<String, V>> entrySet() {
    return Collections.unmodifiableMap(entries).entrySet();
  }

  @Override
  public Set<String> keySet() {
    return Collections.unmodifiableSet(entries.keySet());
  }

  @Override
  public int size() {
    return entries.size();
  }

  /** A copy with the keys set to the values (keys not yet present are added at the end). */
  public abstract AbstractTalsatraMap<V> setAll(String[] keys, Value[] values);

  /** A map is a value, never null itself. */
  public boolean isNull() {
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (Map.Entry<String, V> e : entries.entrySet()) {
      sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append(": ").append(e.getValue());
    }
    return sb.append("]").toString();
  }
}
