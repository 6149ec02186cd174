// Stand-in for the platform: builds a Dictionary, keeping insertion order (a key put again keeps
// its place and takes the new value).
package com.torneno.core.util;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class FluentDictionary implements FluentFieldAddressable {
  private final LinkedHashMap<String, Value> entries = new LinkedHashMap<>();

  public FluentDictionary() {
  }

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  public static FluentDictionary fromExistingDictionary(Dictionary dictionary) {
    FluentDictionary fluent = new FluentDictionary();
    if (dictionary != null) {
      for (Map.Entry<String, Variant> e : dictionary.entrySet()) {
        fluent.entries.put(e.getKey(), e.getValue());
      }
    }
    return fluent;
  }

  /** From a Dictionary value (null starts empty). */
  public static FluentDictionary fromExistingDictionary(Value<?> dictionary) {
    return fromExistingDictionary(dictionary == null ? null : (Dictionary) com.torneno.core.expr.fn.ref.Devariant.devariant(dictionary).getValue());
  }

  @Override
  public FluentDictionary put(String key, Value value) {
    entries.put(key, value == null ? Type.NULL.nullValue() : value);
    return this;
  }

  /** Puts a Java value (text, number, boolean, map, list ...) as its Value. */
  public FluentDictionary put(String key, Object value) {
    return put(key, Value.valueOf(DefaultSession.getDefaultSession(), value));
  }

  public Value get(String key) {
    return entries.get(key);
  }

  public boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  public FluentDictionary remove(String key) {
    entries.remove(key);
    return this;
  }

  public int size() {
    return entries.size();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public Dictionary toDictionary() {
    return new Dictionary(entries.keySet().toArray(new String[0]), entries.values().toArray(new Value[0]));
  }

  @Override
  public Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(toDictionary());
  }
}
