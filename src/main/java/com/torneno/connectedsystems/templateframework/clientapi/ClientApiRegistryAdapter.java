package com.torneno.connectedsystems.templateframework.clientapi;

import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;

/**
 * Some client apis are registered under an internal connected system template, others under an external one.
 * This adapter normalizes both cases to a template id, so the rest of CSTF does not need to know how
 * client api descriptors are registered.
 */
public interface ClientApiRegistryAdapter {

  /**
   * Retrieve registered internal/external client api descriptors through this method.
   *
   * @param connectedSystemTemplateId the connected system template the client api belongs to. If that template is
   *                                  internal, the client api is looked up by its name alone.
   *
   * @param clientApiFriendlyName     the name of the client api. For an external template it is appended to the
   *                                  connected system template id.
   *
   * @return Client Api Descriptor
   */
  ClientApiDescriptor getClientApiDescriptor(String connectedSystemTemplateId, String clientApiFriendlyName);

  /**
   * Parses the id and returns the registry's descriptor for it. The implementation uses it to
   * decide whether a client api id is the name alone or the name appended to the template id.
   */
  ConnectedSystemDescriptor getConnectedSystemTemplateDescriptor(String connectedSystemTemplateId);
}
