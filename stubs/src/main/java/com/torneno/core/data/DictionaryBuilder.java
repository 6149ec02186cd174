// Stand-in for the platform: builds a Dictionary in insertion order.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

@SuppressWarnings("rawtypes")
public final class DictionaryBuilder {
  private final FluentDictionary entries = FluentDictionary.create();

  private DictionaryBuilder() {
  }

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  public DictionaryBuilder add(String key, Value value) {
    entries.put(key, value);
    return this;
  }

  public DictionaryBuilder put(String key, Value value) {
    return add(key, value);
  }

  public Dictionary build() {
    return entries.toDictionary();
  }

  public Value<Dictionary> buildValue() {
    return entries.toValue();
  }
}
