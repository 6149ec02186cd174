/*
 * Builds a three-entry dictionary for one connected system template: localized display name,
 * localized description and version. eval reads one template ID string and parses and validates it
 * with a new TemplateIdParser. It asks the registry given at construction for the
 * ConnectedSystemInfo in the caller's locale. It then copies the two localized strings and the
 * parsed version into a HashMap, which is wrapped into a dictionary value.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParser;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Retrieves Connected System Template info (localized displayName and description) from the
 * ConnectedSystemTemplateRegistry and returns a dictionary composed of the retrieved display name,
 * description, and version of the Connected System Template.
 * Uses Connected System Template key/version to fetch ConnectedSystemInfo objects associated with the template.
 */
public class GetConnectedSystemTemplateInfoFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getTemplateInfo_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final int TEMPLATE_ID_INDEX = 0;

  // can't assume ConnectedSystemTemplateRegistry is serializable
  private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

  public GetConnectedSystemTemplateInfoFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Exactly one argument, the template ID string.
    check(value, 1, 1);

    String templateIdAsString = (String) value[TEMPLATE_ID_INDEX].getValue();
    Locale userLocale = context.getLocale();

    // parseAndValidate is used here rather than TemplateId.parse; the same parsed ID feeds both
    // the registry lookup and the version entry.
    TemplateId templateId = new TemplateIdParser().parseAndValidate(templateIdAsString);
    ConnectedSystemInfo connectedSystemInfo = connectedSystemTemplateRegistry.getConnectedSystemTemplateInfo(templateId, userLocale);

    // Callers read the result by these fixed keys: displayName, description and version.
    Map<String, Value> m = new HashMap<>();
    m.put("displayName", Type.STRING.valueOf(connectedSystemInfo.getLocalizedName()));
    m.put("description", Type.STRING.valueOf(connectedSystemInfo.getLocalizedDescription()));
    // The version comes from the parsed ID, not from the registry info, so an ID whose version is
    // 3 puts the integer 3 under version.
    m.put("version", Type.INTEGER.valueOf(templateId.getVersion()));
    // The HashMap only serves to build the entries; callers receive the dictionary produced by
    // ImmutableDictionary.of.
    return Type.MAP.valueOf(ImmutableDictionary.of(m));
  }
}
