/*
 * Base for type descriptors, holding the name that subclasses set once.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

public abstract class TypeDescriptor {
  private final String name;

  protected TypeDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
