// Stand-in for the platform's streaming JSON library: the kind of a JSON value.
package com.torneno.streamingjson;

public enum JsonType {
  OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL, CUSTOM
}
