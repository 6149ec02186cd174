/*
 * Lists the integration templates that share a connected system with a given integration template.
 * It overrides the descriptor lookup of AbstractIntegrationTemplateRetrieverFunction with two
 * registry calls. The first maps the integration template ID to its connected system template ID,
 * and the second maps that ID to the connected system descriptor.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/**
 * Retrieves ConnectedSystemTemplateDescriptor for an integrationTemplate ID, and then returns
 * getIntegrationTemplateDescriptors for the connectedSystemTemplateDescriptor
 */
public class GetSiblingIntegrationTemplatesFunction extends AbstractIntegrationTemplateRetrieverFunction {

  private static final String FN_NAME = "connectedsystems_getSiblingIntegrationTemplates";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public GetSiblingIntegrationTemplatesFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    super(connectedSystemTemplateRegistry);
  }

  @Override
  protected ConnectedSystemDescriptor getConnectedSystemTemplateDescriptor(TemplateId id) {
    // The incoming ID must name an integration template, unlike the lookup in
    // GetIntegrationTemplatesForConnectedSystemFunction, which expects a connected system ID.
    IntegrationTemplateDescriptor integrationTemplateDescriptor = this.connectedSystemTemplateRegistry.getIntegrationTemplateDescriptor(id);

    TemplateId connectedSystemTemplateId = integrationTemplateDescriptor.getConnectedSystemTemplateId();
    // The second lookup uses the ID taken from the integration descriptor, so the result is the
    // connected system that descriptor points to.
    return connectedSystemTemplateRegistry.getConnectedSystemDescriptor(connectedSystemTemplateId);
  }
}
