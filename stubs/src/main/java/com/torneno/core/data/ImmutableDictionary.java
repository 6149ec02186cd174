// Stand-in for the platform: the Map of the value model (Type.MAP): text keys in insertion order, each
// holding a Variant. It is not changed in place: set and delete answer a new map.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class ImmutableDictionary extends AbstractTalsatraMap<Value> {
  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<String, Value> entries;

  public ImmutableDictionary() {
    this.entries = new LinkedHashMap<>();
  }

  public ImmutableDictionary(String[] keys, Object[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("There are " + keys.length + " keys and " + values.length + " values");
    }
    this.entries = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      entries.put(keys[i], new Variant(Value.valueOf(values[i])));
    }
  }

  ImmutableDictionary(LinkedHashMap<String, Value> entries) {
    this.entries = entries;
  }

  public static ImmutableDictionary empty() {
    return new ImmutableDictionary();
  }

  public static Value<ImmutableDictionary> emptyValue() {
    return Type.MAP.valueOf(new ImmutableDictionary());
  }

  public static ImmutableDictionary of(Map<String, ?> map) {
    return of(map, DefaultSession.getDefaultSession());
  }

  public static ImmutableDictionary of(String key, Value value) {
    return new ImmutableDictionary(new String[] {key}, new Value[] {value});
  }

  public static ImmutableDictionary of(String key1, Value value1, String key2, Value value2) {
    return new ImmutableDictionary(new String[] {key1, key2}, new Value[] {value1, value2});
  }

  /** A dictionary of the map's entries; Java values are turned into Values. */
  public static ImmutableDictionary of(Map<String, ?> map, Session session) {
    LinkedHashMap<String, Value> entries = new LinkedHashMap<>();
    if (map != null) {
      for (Map.Entry<String, ?> e : map.entrySet()) {
        entries.put(e.getKey(), new Variant(Value.valueOf(session, e.getValue())));
      }
    }
    return new ImmutableDictionary(entries);
  }

  @Override
  public Value get(String key) {
    return entries.get(key);
  }

  /** The value under the key with any variant wrapping removed; null where there is no such key. */
  public Value getDevariantValue(String key) {
    Value v = entries.get(key);
    return v == null ? null : com.torneno.core.expr.fn.ref.Devariant.devariant(v);
  }

  public ImmutableDictionary set(String key, Value value) {
    LinkedHashMap<String, Value> copy = new LinkedHashMap<>(entries);
    copy.put(key, new Variant(value));
    return new ImmutableDictionary(copy);
  }

  /** A copy with the keys set to the values (keys not yet present are added at the end). */
  @Override
  public ImmutableDictionary setAll(String[] keys, Value[] values) {
    LinkedHashMap<String, Value> copy = new LinkedHashMap<>(entries);
    for (int i = 0; i < keys.length; i++) {
      copy.put(keys[i], new Variant(values[i]));
    }
    return new ImmutableDictionary(copy);
  }

  public ImmutableDictionary delete(String key) {
    LinkedHashMap<String, Value> copy = new LinkedHashMap<>(entries);
    copy.remove(key);
    return new ImmutableDictionary(copy);
  }

  public String[] getKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  @Override
  public String[] getFieldKeys() {
    return getKeys();
  }

  @Override
  public Value[] getValues() {
    return entries.values().toArray(new Value[0]);
  }

  @Override
  public boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  @Override
  public Set<String> keySet() {
    return Collections.unmodifiableSet(entries.keySet());
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public Set<Map.Entry<String, Value>> entrySet() {
    return Collections.unmodifiableMap(entries).entrySet();
  }
}
