// Stand-in for the platform: text helpers.
package com.torneno.core.expr.portable.string;

public final class Strings {
  private Strings() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
