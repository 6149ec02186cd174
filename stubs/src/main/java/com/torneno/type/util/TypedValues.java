// Stand-in for the platform: short forms for TypedValues of the system types.
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String value) {
    return new TypedValue(TalsatraTypeLong.STRING, value);
  }

  public static TypedValue tvBoolean(Boolean value) {
    return new TypedValue(TalsatraTypeLong.BOOLEAN, value);
  }
}
