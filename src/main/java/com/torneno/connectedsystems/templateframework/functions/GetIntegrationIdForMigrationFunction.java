/*
 * Expression function that picks the integration template id to use after a connected system is
 * migrated to a given connected-system type. When the type is null it returns the old template id
 * unchanged. Otherwise it looks up the target connected-system descriptor in the registry and,
 * among its integration templates, chooses the first whose template id shares a common name with
 * the current template. If none match, it falls back to the first listed template.
 */
package com.torneno.connectedsystems.templateframework.functions;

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

import java.util.List;
import java.util.Optional;

public class GetIntegrationIdForMigrationFunction extends Function {

  private static final long serialVersionUID = 1L;

  public static final Integer CONNECTED_SYSTEM_TYPE_INDEX = 0;
  private static final Integer TEMPLATE_ID_INDEX = 1;

  private static final String[] keywords = new String[] { "connectedSystemType", "integrationTemplateId" };

  private static final String FN_NAME = "connectedsystems_getIntegrationForMigration";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

  public GetIntegrationIdForMigrationFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    setKeywords(keywords);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Both arguments are required: the target connected-system type and the current integration
    // template id.
    check(value, 2, 2);
    String connectedSystemType = (String) value[CONNECTED_SYSTEM_TYPE_INDEX].getValue();
    String integrationTemplateId = (String) value[TEMPLATE_ID_INDEX].getValue();

    // A null type means there is no target connected system, so no lookup is attempted.
    if (connectedSystemType == null) {
      // Leave the old integration ID as is.
      return Type.STRING.valueOf(integrationTemplateId);
    }
    // The type string is parsed into a TemplateId before the registry lookup; the descriptor
    // returned here is used without a null check.
    ConnectedSystemDescriptor connectedSystemDescriptor = connectedSystemTemplateRegistry.getConnectedSystemDescriptor(TemplateId.parse(connectedSystemType));

    List<IntegrationTemplateDescriptor> integrationTemplateDescriptors = connectedSystemDescriptor.getIntegrationTemplateDescriptors();

    // An empty list returns a Java null rather than a null Value, so callers must handle a missing
    // result.
    if (integrationTemplateDescriptors.size() == 0) {
      //  Didn't expect this to happen, should always have at least one IntegrationTemplateDescriptor.
      return null;
    }

    // The current template's descriptor is needed only for its TemplateId, which is compared by
    // common name below.
    IntegrationTemplateDescriptor currentItd = connectedSystemTemplateRegistry.getIntegrationTemplateDescriptor(TemplateId.parse(integrationTemplateId));

    //  Try to match by the template's common name, otherwise fall back to the first descriptor
    Optional<IntegrationTemplateDescriptor> upgradedId = integrationTemplateDescriptors.stream()
            .filter(targetItd -> targetItd.getTemplateId().hasSameCommonName(currentItd.getTemplateId()))
            .findFirst();

    // orElse evaluates get(0) eagerly on every call, which is safe here only because the list was
    // checked to be non-empty above; e.g. for targets [A, B] where only B shares the current
    // common name, B is chosen, and with no match A is chosen.
    IntegrationTemplateDescriptor choosenDescriptor = upgradedId.orElse(integrationTemplateDescriptors.get(0));

    return Type.STRING.valueOf(choosenDescriptor.getId());
  }

}
