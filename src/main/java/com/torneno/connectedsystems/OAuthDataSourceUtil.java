package com.torneno.connectedsystems;

import java.util.HashMap;
import java.util.Map;

public final class OAuthDataSourceUtil {

  private OAuthDataSourceUtil() {

  }

  // converts a string of ";"-separated "key=value" entries into a map
  public static Map<String, String> convertAdditionalParamsStringToMap(String additionalParameters) {
    // A null input gives an empty map. For "a=1; b = x=y ;c=" the result is {a=1, b=x=y}.
    Map<String, String> additionalParams = new HashMap<>();
    if (additionalParameters != null) {
      String[] entries = additionalParameters.split(";");

      for (String entry : entries) {
        // A limit of 2 splits only at the first "=", so values may contain further equals signs
        String[] split = entry.split("=", 2);

        if (split.length < 2 || split[0].isBlank() || split[1].isBlank()) {
          // Ignore params with blank keys or values
          continue;
        }

        String key = split[0].trim();
        String value = split[1].trim();
        // When a key repeats, the last value seen wins.
        additionalParams.put(key, value);
      }
    }
    return additionalParams;
  }

}
