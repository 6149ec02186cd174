package com.torneno.connectedsystems.templateframework.registry.v2.strategy;

/**
 * A discovery strategy whose template set can change later; changes are pushed to every
 * UpdateCallback added here.
 */
public interface DynamicDiscoveryStrategy extends DiscoveryStrategy {

  /**
   * Method to add listeners for updates from dynamic template discovery strategies.
   *
   * @param listener {@link UpdateCallback} to be notified of updates
   */
  void addListener(UpdateCallback listener);
}
