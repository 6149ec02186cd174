// Stand-in for the platform's JSON conversion library: encodes an object as text.
package com.torneno.fromjson.json;

public interface Encoder {
  String encode(Object value);
}
