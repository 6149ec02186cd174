/*
 * Looks up the connected system ID that an integration template belongs to. eval takes one
 * integration template ID string and parses it into a TemplateId. It fetches the integration
 * template descriptor from the registry given at construction and returns that descriptor's
 * connected system ID as text.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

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
 * Returns the connected system version ID for a Connected System's integration.
 */
public class GetConnectedSystemIdForIntegrationFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getCsIdForIntegration_talsatra_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final int INTEGRATION_ID_INDEX = 0;

  // can't assume ConnectedSystemTemplateRegistry is serializable
  private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

  /**
   * The registry must come through this constructor because the field is transient; a deserialized
   * instance holds null.
   */
  public GetConnectedSystemIdForIntegrationFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // One argument exactly; it is read as a String without any type check.
    check(value, 1, 1);

    String integrationId = (String) value[INTEGRATION_ID_INDEX].getValue();
    IntegrationTemplateDescriptor integrationTemplateDescriptor = connectedSystemTemplateRegistry.getIntegrationTemplateDescriptor(TemplateId.parse(
        integrationId));
    // The connected system ID is read straight off the descriptor, so a single registry call is
    // enough.
    return Type.STRING.valueOf(integrationTemplateDescriptor.getConnectedSystemId());
  }
}
