/*
 * Returns a localized map describing one connected system template, chosen by a template ID and a
 * connected system template key. eval takes exactly two text arguments, in the order given by
 * KEYWORDS. It hands them, with the caller's locale, to the helper supplied at construction and
 * returns the helper's dictionary value unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * Returns a map with information about the connected system template identified by the provided
 * {@code templateId} and {@code connectedSystemTemplateKey}, localized for the caller's locale.
 */
public class GetConnectedSystemTemplateDescriptorInfoFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getConnectedSystemTemplateDescriptorInfo";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * The keyword order must match the positional reads in eval: index 0 is the template ID and
   * index 1 is the key.
   */
  private static final String[] KEYWORDS = new String[] {"templateId", "connectedSystemTemplateKey"};

  // Please do NOT persist this object in the database.
  private final transient ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper;

  public GetConnectedSystemTemplateDescriptorInfoFunction(ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper) {
    this.connectedSystemInfoFunctionHelper = connectedSystemInfoFunctionHelper;
    // Registers the argument names from KEYWORDS with the base class.
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Both minimum and maximum are 2, so both value[0] and value[1] exist below.
    check(value, 2, 2);

    String templateId = (String) value[0].getValue();
    String cstKey = (String) value[1].getValue();

    // The locale comes from the script context, so the same two IDs can yield different text for
    // callers in different locales.
    Value<ImmutableDictionary> templateInfo = connectedSystemInfoFunctionHelper.getConnectedSystemTemplateForConnectedSystem(templateId, cstKey, context.getLocale());
    return templateInfo;
  }
}
