/*
 * The answer a handler gives about a node class; fromBoolean never yields MAYBE.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper;

public enum HandlingAbility {
  YES, NO, MAYBE;
  
  public static HandlingAbility fromBoolean(boolean bool) {
    return bool ? YES : NO;
  }
}
