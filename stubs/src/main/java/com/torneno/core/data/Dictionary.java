// Stand-in for the platform: the Dictionary of the value model: text keys in insertion order, each
// holding a Variant. It is not changed in place: set and delete answer a new Dictionary.
package com.torneno.core.data;

import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class Dictionary extends AbstractTalsatraMap<Variant> {
  private static final long serialVersionUID = 1L;

  public Dictionary() {
    super(new LinkedHashMap<>());
  }

  /** The values are Values or Java forms of them (text, numbers, maps, lists ...). */
  public Dictionary(String[] keys, Object[] values) {
    super(entries(keys, values));
  }

  Dictionary(LinkedHashMap<String, Variant> entries) {
    super(entries);
  }

  static LinkedHashMap<String, Variant> entries(String[] keys, Object[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("There are " + keys.length + " keys and " + values.length + " values");
    }
    LinkedHashMap<String, Variant> entries = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      entries.put(keys[i], new Variant(Value.valueOf(values[i])));
    }
    return entries;
  }

  public static Value<Dictionary> empty() {
    return Type.DICTIONARY.valueOf(new Dictionary());
  }

  /** A dictionary of the map's entries; Java values are turned into Values. */
  public static Dictionary of(Map<String, ?> map, Session session) {
    LinkedHashMap<String, Variant> entries = new LinkedHashMap<>();
    if (map != null) {
      for (Map.Entry<String, ?> e : map.entrySet()) {
        entries.put(e.getKey(), new Variant(Value.valueOf(session, e.getValue())));
      }
    }
    return new Dictionary(entries);
  }

  /** The value under the key with any variant wrapping removed; null where there is no such key. */
  public Value getDevariantValue(String key) {
    Variant v = entries.get(key);
    return v == null ? null : Devariant.devariant(v);
  }

  /** The Java value under the key, looking through variants; null where there is none. */
  public Object getDevariantObject(String key) {
    return getAtKey(key);
  }

  public Dictionary set(String key, Value value) {
    return setAll(new String[] {key}, new Value[] {value});
  }

  @Override
  public Dictionary setAll(String[] keys, Value[] values) {
    LinkedHashMap<String, Variant> copy = new LinkedHashMap<>(entries);
    for (int i = 0; i < keys.length; i++) {
      copy.put(keys[i], new Variant(values[i]));
    }
    return new Dictionary(copy);
  }

  public Dictionary delete(String key) {
    LinkedHashMap<String, Variant> copy = new LinkedHashMap<>(entries);
    copy.remove(key);
    return new Dictionary(copy);
  }
}
