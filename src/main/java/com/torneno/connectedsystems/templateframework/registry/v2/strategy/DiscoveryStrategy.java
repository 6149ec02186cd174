package com.torneno.connectedsystems.templateframework.registry.v2.strategy;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;

import java.util.List;

/**
 * Source of connected system descriptors for template registration; each implementation decides
 * where the templates come from.
 */
public interface DiscoveryStrategy {


  /**
   * Method for retrieving a list of {@link ConnectedSystemDescriptor} objects to be used in template registration.
   *
   * @return {@link List} of {@link ConnectedSystemDescriptor}s that should be loaded into system
   */
  List<ConnectedSystemDescriptor> getTemplatesForRegistration();
}
