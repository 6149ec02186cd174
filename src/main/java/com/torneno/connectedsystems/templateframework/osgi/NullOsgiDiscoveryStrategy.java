package com.torneno.connectedsystems.templateframework.osgi;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation in which nothing is done when plugin modules are enabled/disabled
 * and no templates are provided during scans.
 */
public class NullOsgiDiscoveryStrategy implements OsgiDiscoveryStrategy {

  @Override
  public void onModuleEnabled(ConnectedSystemTemplateModuleDescriptor moduleDescriptor) {
    // Do nothing
  }

  @Override
  public void onModuleDisabled(ConnectedSystemTemplateModuleDescriptor moduleDescriptor) {
    // Do nothing
  }

  /**
   * Listeners are dropped, so no enable or disable callback is ever made.
   */
  @Override
  public void addListener(UpdateCallback updateListener) {
    // Do nothing
  }

  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    // Returns a new list on each call, so callers may modify it.
    return getEmptyList();
  }

  private <T> ArrayList<T> getEmptyList() {
    return new ArrayList<>();
  }
}
