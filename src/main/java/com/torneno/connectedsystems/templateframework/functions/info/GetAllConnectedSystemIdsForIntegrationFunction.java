/*
 * Returns the IDs of the connected system versions that own a given integration template. Only
 * versions that offer at least one integration template are kept. eval reads the single argument,
 * parses it into a TemplateId and asks the registry for the integration template descriptor. It
 * takes that descriptor's connected system template ID, asks the registry for all versions of that
 * connected system, and returns their IDs as a list of text. The registry supplied at construction
 * is the only state.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns all the versions of a particular Connected System, using Integration Template ID
 */
public class GetAllConnectedSystemIdsForIntegrationFunction extends Function {
  private static final long serialVersionUID = 1L;
  /**
   * FN_ID pairs this name with the SYS domain to identify the function.
   */
  private static final String FN_NAME = "connectedsystems_getAllCsIdsForIntegration";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final int INTEGRATION_ID_INDEX = 0;

  // can't assume ConnectedSystemTemplateRegistry is serializable
  private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

  /**
   * The registry must arrive through this constructor because the field is transient; a
   * deserialized instance holds null in it.
   */
  public GetAllConnectedSystemIdsForIntegrationFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Minimum and maximum are both 1, so value[0] is the only argument read below.
    check(value, 1, 1);

    String integrationId = (String) value[INTEGRATION_ID_INDEX].getValue();
    // The argument is cast straight to String, so it must hold text; the parsed ID is the key for
    // the descriptor lookup.
    IntegrationTemplateDescriptor integrationTemplateDescriptor = connectedSystemTemplateRegistry.getIntegrationTemplateDescriptor(TemplateId.parse(
        integrationId));
    // Only the template ID is taken from the descriptor; the second registry call uses it to reach
    // every version of the owning connected system.
    TemplateId connectedSystemTemplateId = integrationTemplateDescriptor.getConnectedSystemTemplateId();

    // only versions that offer integration templates
    String[] allVersionsCs = connectedSystemTemplateRegistry.getAllVersionsOfConnectedSystemDescriptors(connectedSystemTemplateId).stream()
        .filter(descriptor->descriptor.getIntegrationTemplateDescriptors().size() > 0)
        .map(ConnectedSystemDescriptor::getId)
        .toArray(String[]::new);
    // The array keeps the order of the registry's version list, minus versions whose integration
    // template list is empty. For example, three versions where only the first and third offer
    // integrations give a two-element list.
    return Type.LIST_OF_STRING.valueOf(allVersionsCs);
  }
}
