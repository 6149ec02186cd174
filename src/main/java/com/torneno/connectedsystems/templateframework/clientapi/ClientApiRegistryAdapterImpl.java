/*
 * Maps a connected system template id and a client api name to the registry's client api
 * descriptor. The template id string is parsed and its connected system descriptor fetched first.
 * Whether that descriptor is internal decides how the client api's own template id is built, and
 * that id is then looked up in the registry.
 */
package com.torneno.connectedsystems.templateframework.clientapi;

import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

public class ClientApiRegistryAdapterImpl implements ClientApiRegistryAdapter {

  private final ConnectedSystemTemplateRegistry registry;

  public ClientApiRegistryAdapterImpl(ConnectedSystemTemplateRegistry registry) {
    this.registry = registry;
  }

  @Override
  public ClientApiDescriptor getClientApiDescriptor(String connectedSystemTemplateId,
                                                    String clientApiFriendlyName) {
    TemplateId clientId = getClientId(connectedSystemTemplateId, clientApiFriendlyName);
    return registry.getClientApiDescriptor(clientId);
  }

  @Override
  public ConnectedSystemDescriptor getConnectedSystemTemplateDescriptor(String connectedSystemTemplateId) {
    TemplateId templateId = TemplateId.parse(connectedSystemTemplateId);
    return registry.getConnectedSystemDescriptor(templateId);
  }

  /**
   * For an internal template the id is the raw name alone, so name foo gives a one-segment id. For
   * an external template, the connected system's template id gets the name appended as an escaped
   * segment. The descriptor must be non-null, because isInternal is called on it directly.
   */
  private TemplateId getClientId(String connectedSystemTemplateId,
                                 String clientApiFriendlyName) {
    ConnectedSystemDescriptor cs = getConnectedSystemTemplateDescriptor(connectedSystemTemplateId);
    if (cs.isInternal()) {
      return TemplateId.builder().withRawSegment(clientApiFriendlyName).build();
    }
    return cs.getTemplateId().toBuilder().withEscapedSegment(clientApiFriendlyName).build();
  }
}
