/*
 * Lists metadata for the latest version of each registered connected system template. eval takes
 * no arguments and asks the registry for its map of latest template info in the caller's locale.
 * It converts each map entry, key and info together, into a dictionary with the converter, and
 * returns the results as a list of maps. Both collaborators are supplied at construction and form
 * the only state.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.InfoToTalsatraTypeConverter;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;
import java.util.Map;

/**
 * Connected systems function which returns metadata about the latest registered connected system templates
 */
public class GetRegisteredConnectedSystemTemplates extends PublicFunction {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getLatestRegisteredTemplates";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  // can't assume ConnectedSystemTemplateRegistry is serializable
  private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

  // can't assume InfoToTalsatraTypeConverter is serializable
  private final transient InfoToTalsatraTypeConverter infoToTalsatraTypeConverter;

  /**
   * Both fields are transient, so instances must be built through this constructor; a deserialized
   * one holds null for each.
   */
  public GetRegisteredConnectedSystemTemplates(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
      InfoToTalsatraTypeConverter infoToTalsatraTypeConverter) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    this.infoToTalsatraTypeConverter = infoToTalsatraTypeConverter;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    // Minimum and maximum are both zero, so the call takes no arguments.
    check(value, 0, 0);
    Locale userLocale = scriptContext.getLocale();

    // Only the locale drives this lookup; the map keys are passed to the converter along with each
    // info.
    Map<String, ConnectedSystemInfo> connectedSystemTemplateInfoMap = connectedSystemTemplateRegistry.getLatestConnectedSystemTemplateInfoMap(userLocale);

    // Each map entry yields one dictionary, so an empty registry map gives an empty list. No
    // sorting happens here; the list follows the map's iteration order.
    ImmutableDictionary[] templateInfos = connectedSystemTemplateInfoMap.entrySet().stream()
        .map(entry -> infoToTalsatraTypeConverter.connectedSystemInfoToMap(entry.getKey(), entry.getValue()))
        .toArray(ImmutableDictionary[]::new);
    return Type.LIST_OF_MAP.valueOf(templateInfos);
  }

}
