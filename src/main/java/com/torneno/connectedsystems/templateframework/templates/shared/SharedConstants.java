package com.torneno.connectedsystems.templateframework.templates.shared;

/**
 * Class that contains constants used throughout the package.
 */
public final class SharedConstants {

  /**
   * Holds only constants; the private constructor keeps the class from being instantiated.
   */
  private SharedConstants() {
  }

  /**
   * A key-value pair for a secret property that will not be returned to the frontend. The key is how the
   * property key to hide. Example Key:
   * If {key:{@link #ELIDED_VALUE}} is provided, the property that match the key will be masked.
   */
  public static final String ELIDED_VALUE = "**********";
}
