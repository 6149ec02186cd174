package com.torneno.connectedsystems.templateframework.registry.v2.strategy;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;

import java.util.List;

/**
 * Receives changes from a dynamic strategy. Enabled updates carry full descriptors to load, while
 * disabled updates carry only template id strings, so removing a template needs no descriptor.
 */
public interface UpdateCallback {

  /**
   * Method to update the enabled connected system templates.
   *
   * @param strategy {@link DynamicDiscoveryStrategy} that the update is coming from
   * @param enabledTemplates {@link List} of {@link ConnectedSystemDescriptor}s that should be loaded into system
   */
  void acceptEnabled(DynamicDiscoveryStrategy strategy, List<ConnectedSystemDescriptor> enabledTemplates);


  /**
   * Method to update the disabled connected system templates.
   *
   * @param strategy {@link DynamicDiscoveryStrategy} that the update is coming from
   * @param templatesToUnRegister {@link List} of template id {@link String}s to be removed from system
   */
  void acceptDisabled(DynamicDiscoveryStrategy strategy, List<String> templatesToUnRegister);
}
