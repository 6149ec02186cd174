// Stand-in for the platform: builds a Dictionary in insertion order.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;

@SuppressWarnings("rawtypes")
public final class DictionaryBuilder {
  private final LinkedHashMap<String, Value> entries = new LinkedHashMap<>();

  private DictionaryBuilder() {
  }

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  public DictionaryBuilder add(String key, Value value) {
    entries.put(key, value == null ? Type.NULL.nullValue() : value);
    return this;
  }

  public DictionaryBuilder put(String key, Value value) {
    return add(key, value);
  }

  public Dictionary build() {
    return new Dictionary(entries.keySet().toArray(new String[0]), entries.values().toArray(new Value[0]));
  }

  public Value<Dictionary> buildValue() {
    return Type.DICTIONARY.valueOf(build());
  }
}
