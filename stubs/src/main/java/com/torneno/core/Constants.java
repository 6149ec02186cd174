// Stand-in for the platform: how the value model stores booleans.
package com.torneno.core;

public final class Constants {
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
