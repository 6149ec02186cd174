package com.torneno.connectedsystems.http.execution.pipeline.logging;

/**
 * A simple interface that represents the capability of logging some data.
 */
@FunctionalInterface
public interface Logger<T> {
  /**
   * Called once per subject; MatchingEndpointLogger passes the full metric key.
   */
  void log(T subject);
}
