// Stand-in for the platform's JSON object class: a parsed JSON object (Jackson underneath).
package com.torneno.jsonrpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONObject {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final JsonNode node;

  public JSONObject(String json) {
    try {
      this.node = MAPPER.readTree(json);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Not a JSON object: " + e.getOriginalMessage(), e);
    }
    if (node == null || !node.isObject()) {
      throw new IllegalArgumentException("Not a JSON object");
    }
  }

  public boolean has(String key) {
    return node.has(key);
  }

  /** The value under the key as text; numbers and booleans give their JSON text. */
  public String getString(String key) {
    JsonNode value = node.get(key);
    if (value == null) {
      throw new IllegalArgumentException("No key " + key);
    }
    return value.isValueNode() ? value.asText() : value.toString();
  }
}
