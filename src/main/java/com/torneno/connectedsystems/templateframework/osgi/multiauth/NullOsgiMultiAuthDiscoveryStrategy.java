/*
 * Discovery strategy that does nothing: module enable and disable events and added listeners are
 * ignored, and no templates are ever offered for registration.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;

import java.util.ArrayList;
import java.util.List;

public class NullOsgiMultiAuthDiscoveryStrategy implements OsgiMultiAuthDiscoveryStrategy {
  @Override
  public void onModuleEnabled(ConnectedSystemModuleDescriptor moduleDescriptor) {
    // Do nothing
  }

  @Override
  public void onModuleDisabled(ConnectedSystemModuleDescriptor moduleDescriptor) {
    // Do nothing
  }

  @Override
  public void addListener(final UpdateCallback updateListener) {
    // Do nothing
  }

  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    // Returns a new mutable empty list on each call, so a caller that adds to it does not affect
    // later calls.
    return getEmptyList();
  }

  private <T> ArrayList<T> getEmptyList() {
    // Return a empty list.
    return new ArrayList<>();
  }
}
