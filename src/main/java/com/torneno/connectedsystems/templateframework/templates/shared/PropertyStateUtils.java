package com.torneno.connectedsystems.templateframework.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

/**
 * This class houses utility methods that are useful when interacting with {@link PropertyState}
 */
public final class PropertyStateUtils {

  private PropertyStateUtils() {}


  /**
   * Helper method that retrieves a value of a specific key in the PropertyState object. The key is not a path
   * @param propertyState PropertyState
   * @param key key string for the target value in PropertyState
   * @param <T> type of the value
   * @return the value corresponding to the key
   */
  @SuppressWarnings("unchecked")
  public static <T> T getValueForKey(PropertyState propertyState, String key) {
    // The cast is unchecked; a wrong T fails with ClassCastException where the caller uses the
    // result, not here.
    return (T) propertyState.getValueAtPath(getPathForKey(key));
  }

  /**
   * Helper method that replaces a value of a specific key in the PropertyState object with a new value. The key is not a path
   * @param propertyState PropertyState
   * @param key key string for the target value in PropertyState
   * @param value new value of the object
   */
  public static void setValueAtKey(PropertyState propertyState, String key, Object value) {
    // Writes into the given PropertyState rather than returning a new one.
    propertyState.setValueAtPath(getPathForKey(key), value);
  }

  /**
   * Helper method that create the corresponding PropertyPath since Propertystate only takes in path objects
   * @param key key string for the target value in PropertyState
   * @return PropertyPath
   */
  private static PropertyPath getPathForKey(String key) {
    // The key is passed whole to PropertyPath; nothing here splits it into segments.
    return new PropertyPath(key);
  }
}
