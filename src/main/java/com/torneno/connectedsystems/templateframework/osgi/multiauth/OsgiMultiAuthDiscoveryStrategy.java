/*
 * Dynamic discovery strategy that is also notified when a connected system module is enabled or
 * disabled.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;

public interface OsgiMultiAuthDiscoveryStrategy extends DynamicDiscoveryStrategy {
  void onModuleEnabled(ConnectedSystemModuleDescriptor moduleDescriptor);

  void onModuleDisabled(ConnectedSystemModuleDescriptor moduleDescriptor);
}
