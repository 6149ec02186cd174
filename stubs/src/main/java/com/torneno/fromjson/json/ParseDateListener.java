// Stand-in for the platform's JSON conversion library: a listener that turns date and date-time
// strings into custom values for the listeners after it.
package com.torneno.fromjson.json;

import com.torneno.streamingjson.JsonListener;

public interface ParseDateListener extends JsonListener {
  void addListener(JsonListener listener);
}
