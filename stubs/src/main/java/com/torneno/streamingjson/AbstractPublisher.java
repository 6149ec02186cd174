// Stand-in for the platform's streaming JSON library: a listener that publishes its result into a map.
package com.torneno.streamingjson;

import java.util.Map;

public abstract class AbstractPublisher {
  private String key;
  private Map<String, Object> target;

  public void publishToMap(String key, Map<String, Object> target) {
    this.key = key;
    this.target = target;
  }

  protected void publishResults(Object results) {
    if (target != null) {
      target.put(key, results);
    }
  }
}
