// Stand-in for the platform's streaming JSON library: receives parse events.
// A value's path is the list of field names from the root ("."); array elements share their array's path.
package com.torneno.streamingjson;

import java.math.BigDecimal;

public interface JsonListener {
  void init();

  void startValue(String[] path, JsonType type);

  void endValue(String[] path, JsonType type);

  void stringPartialValue(char[] chars, int len);

  void numberValue(BigDecimal value);

  void booleanValue(boolean value);

  void nullValue();

  default void customValue(Object value) {
  }

  void cleanup();
}
