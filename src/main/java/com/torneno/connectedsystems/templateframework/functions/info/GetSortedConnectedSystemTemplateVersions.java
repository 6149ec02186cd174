/*
 * Returns the versions of a connected system template in sorted order, localized for the caller.
 * eval reads one template ID string and passes it with the caller's locale to the helper supplied
 * at construction. The helper does the lookup and the sorting, and its value is returned
 * unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

/**
 * For a given template ID, returns the sorted versions of the connected system template,
 * localized for the caller's locale.
 */
public class GetSortedConnectedSystemTemplateVersions extends PublicFunction {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getSortedConnectedSystemTemplateVersions";
  private static final int TEMPLATE_ID_INDEX = 0;

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  // can't assume ConnectedSystemInfoFunctionHelper is serializable
  private final transient ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper;

  /**
   * The helper field is transient, so only instances made through this constructor have it; a
   * deserialized one holds null.
   */
  public GetSortedConnectedSystemTemplateVersions(ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper) {
    this.connectedSystemInfoFunctionHelper = connectedSystemInfoFunctionHelper;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    // Exactly one argument, read as a String without a type check.
    check(value, 1, 1);
    String templateId = (String) value[TEMPLATE_ID_INDEX].getValue();
    Locale userLocale = scriptContext.getLocale();
    // No parsing or validation happens here; the raw string goes to the helper.
    return connectedSystemInfoFunctionHelper.getConnectedSystemTemplateVersionsSorted(templateId,userLocale);
  }
}
