/*
 * Holds the connected system feature toggles that discovery strategies read. The toggles are
 * supplied once, at construction, and are read back through the single getter.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;

/**
 * Context object carrying information required for discovery strategies
 */
public class StrategyContext {

  /**
   * Assigned only in the constructor; this class has no setter for it.
   */
  private ConnectedSystemFeatureToggles connectedSystemFeatureToggles;

  public StrategyContext(ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
  }

  public ConnectedSystemFeatureToggles getConnectedSystemFeatureToggles() {
    return connectedSystemFeatureToggles;
  }
}
