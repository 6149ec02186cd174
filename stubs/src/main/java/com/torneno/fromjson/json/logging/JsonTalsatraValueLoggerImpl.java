// Stand-in for the platform's JSON conversion library: counts the values a conversion produced, by kind.
package com.torneno.fromjson.json.logging;

import com.torneno.streamingjson.JsonType;

import java.util.EnumMap;
import java.util.Map;

public class JsonTalsatraValueLoggerImpl {
  private final Map<JsonType, Integer> counts = new EnumMap<>(JsonType.class);

  public void logValue(JsonType type) {
    counts.merge(type, 1, Integer::sum);
  }

  public int getCount(JsonType type) {
    return counts.getOrDefault(type, 0);
  }
}
