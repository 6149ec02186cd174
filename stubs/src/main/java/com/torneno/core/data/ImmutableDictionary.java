// Stand-in for the platform: the Map of the value model (Type.MAP): text keys in insertion order,
// each holding a Value. It is not changed in place: set and delete answer a new map.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ImmutableDictionary extends AbstractTalsatraMap<Value> {
  private static final long serialVersionUID = 1L;

  public ImmutableDictionary() {
    super(new LinkedHashMap<>());
  }

  /** The values are Values or Java forms of them (text, numbers, maps, lists ...). */
  public ImmutableDictionary(String[] keys, Object[] values) {
    super(new LinkedHashMap<>(Dictionary.entries(keys, values)));
  }

  private ImmutableDictionary(LinkedHashMap<String, Value> entries) {
    super(entries);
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

  public static ImmutableDictionary of(Map<String, ?> map, Session session) {
    return new ImmutableDictionary(new LinkedHashMap<>(Dictionary.of(map, session).entries));
  }

  public static ImmutableDictionary of(String key, Value value) {
    return new ImmutableDictionary(new String[] {key}, new Value[] {value});
  }

  public static ImmutableDictionary of(String key1, Value value1, String key2, Value value2) {
    return new ImmutableDictionary(new String[] {key1, key2}, new Value[] {value1, value2});
  }

  public ImmutableDictionary set(String key, Value value) {
    return setAll(new String[] {key}, new Value[] {value});
  }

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
}
