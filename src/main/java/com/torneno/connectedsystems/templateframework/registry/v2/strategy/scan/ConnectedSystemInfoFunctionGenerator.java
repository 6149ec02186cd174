package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;

import java.util.Locale;
import java.util.function.Function;

/**
 * Interface for objects which return functions that return {@link ConnectedSystemInfo} objects for a given Locale.
 */
@FunctionalInterface
public interface ConnectedSystemInfoFunctionGenerator {

  /**
   * Generates a Function which takes a {@link Locale} and returns a {@link ConnectedSystemInfo} object
   * @param templateClass the {@link ConnectedSystemTemplate} class whose info should be provided by the function
   * @return {@link Function} which can be used to provide a {@link ConnectedSystemInfo} object
   */
  Function<Locale, ConnectedSystemInfo> generateInfoFunction(Class<?> templateClass);
}
