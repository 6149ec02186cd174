// Stand-in for the platform: builds a Map (ImmutableDictionary), keeping insertion order.
package com.torneno.core.util;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;

@SuppressWarnings("rawtypes")
public class FluentImmutableDictionary implements FluentFieldAddressable {
  private final LinkedHashMap<String, Value> entries = new LinkedHashMap<>();

  public static FluentImmutableDictionary create() {
    return new FluentImmutableDictionary();
  }

  @Override
  public FluentImmutableDictionary put(String key, Value value) {
    entries.put(key, value == null ? Type.NULL.nullValue() : value);
    return this;
  }

  public FluentImmutableDictionary put(String key, Object value) {
    return put(key, Value.valueOf(DefaultSession.getDefaultSession(), value));
  }

  public ImmutableDictionary toImmutableDictionary() {
    return new ImmutableDictionary(entries.keySet().toArray(new String[0]), entries.values().toArray(new Value[0]));
  }

  @Override
  public Value<ImmutableDictionary> toValue() {
    return Type.MAP.valueOf(toImmutableDictionary());
  }
}
