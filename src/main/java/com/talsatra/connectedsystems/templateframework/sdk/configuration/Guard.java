/*
 * Throws IllegalArgumentException quoting the given name when an argument is null or, for
 * checkNotNullOrEmpty, empty; the null check runs first, so isEmpty never sees null.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Argument checks used inside the SDK.
 */
final class Guard {

  private Guard() {}

  static void checkNotNull(String name, Object value) {
    if (value == null) {
      throw new IllegalArgumentException(String.format("'%s' must not be null.", name));
    }
  }

  static void checkNotNullOrEmpty(String name, String value) {
    checkNotNull(name, value);
    if (value.isEmpty()) {
      throw new IllegalArgumentException(String.format("'%s' must not be empty.", name));
    }
  }
}
