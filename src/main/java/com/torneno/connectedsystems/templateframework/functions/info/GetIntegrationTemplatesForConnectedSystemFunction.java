/*
 * Lists the integration templates that a connected system supports, given the connected system's
 * own template ID. It overrides only the descriptor lookup of
 * AbstractIntegrationTemplateRetrieverFunction and passes the registry to that base class.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/**
 * Connected system function which retrieves a list of integrations templates a connected system supports
 */
public class GetIntegrationTemplatesForConnectedSystemFunction extends AbstractIntegrationTemplateRetrieverFunction {

  private static final String FN_NAME = "connectedsystems_getIntegrationTemplatesForConnectedSystem";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public GetIntegrationTemplatesForConnectedSystemFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    super(connectedSystemTemplateRegistry);
  }

  @Override
  protected ConnectedSystemDescriptor getConnectedSystemTemplateDescriptor(TemplateId id) {
    // The ID goes to the registry as is, with no step from integration to connected system, so it
    // must name a connected system template.
    return connectedSystemTemplateRegistry.getConnectedSystemDescriptor(id);
  }
}
