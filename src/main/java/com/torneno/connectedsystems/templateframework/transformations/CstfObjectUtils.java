package com.torneno.connectedsystems.templateframework.transformations;

import static com.torneno.connectedsystems.templateframework.transformations.Utils.unwrapValue;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;

public final class CstfObjectUtils {

  private CstfObjectUtils() {

  }

  /**
   * An empty path returns the map itself. Every intermediate value must be an AbstractTalsatraMap,
   * possibly wrapped in a Value, or the cast fails. A missing key gives null, and the next segment
   * then throws a NullPointerException. The final value is not unwrapped.
   */
  public static Object getAtPath(AbstractTalsatraMap map, PropertyPath path) {
    Object toReturn = map;

    for(Object segment : path) {
      if (toReturn instanceof Value) {
        toReturn = unwrapValue((Value) toReturn);
      }

      Object valueAtKey = ((AbstractTalsatraMap)toReturn).get(segment);
      toReturn = valueAtKey;
    }

    return toReturn;
  }
}
