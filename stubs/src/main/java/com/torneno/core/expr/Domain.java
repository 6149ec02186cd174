// Stand-in for the platform: the name spaces of expression identifiers (system functions, function
// variables, rule inputs, local variables).
package com.torneno.core.expr;

public enum Domain {
  SYS("fn"), FV("fv"), RI("ri"), LOCAL("local");

  private final String prefix;

  Domain(String prefix) {
    this.prefix = prefix;
  }

  public String getPrefix() {
    return prefix;
  }

  /** The prefix written before ! in expressions. */
  @Override
  public String toString() {
    return prefix;
  }

  /** By prefix (fn, fv, ri, local) or name (SYS ...). */
  public static Domain fromPrefix(String prefix) {
    for (Domain d : values()) {
      if (d.prefix.equalsIgnoreCase(prefix) || d.name().equalsIgnoreCase(prefix)) {
        return d;
      }
    }
    return null;
  }
}
