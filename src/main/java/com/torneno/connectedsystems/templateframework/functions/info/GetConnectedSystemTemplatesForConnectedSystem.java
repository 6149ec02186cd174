/*
 * Returns the connected system templates for one template ID, localized for the caller. eval
 * unwraps the single argument with Devariant. It rejects the value unless its type is text and it
 * is neither null nor empty. It then passes the string and the caller's locale to the helper
 * supplied at construction and returns the helper's value as is.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

/**
 * Retrieves the connected system templates for the given templateId, localized for the caller's locale.
 */
public class GetConnectedSystemTemplatesForConnectedSystem extends Function {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getConnectedSystemTemplatesForConnectedSystem";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Used both for keyword registration and in the type error message, so renaming it changes both.
   */
  private static final String TEMPLATE_ID_KEYWORD = "templateId";
  private static final int TEMPLATE_ID_INDEX = 0;

  // Please do NOT persist this object in the database.
  private final transient ConnectedSystemInfoFunctionHelper infoFunctionHelper;

  public GetConnectedSystemTemplatesForConnectedSystem(ConnectedSystemInfoFunctionHelper infoFunctionHelper) {
    this.infoFunctionHelper = infoFunctionHelper;
    setKeywords(new String[] {TEMPLATE_ID_KEYWORD});
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    check(value, 1, 1);
    // The type and emptiness checks below inspect this devarianted value, not the raw argument.
    Value templateIdAsValue = Devariant.devariant(value[TEMPLATE_ID_INDEX]);
    Locale userLocale = scriptContext.getLocale();

    // safety checks
    if (!Type.STRING.equals(templateIdAsValue.getType())) {
      // A non-text argument, for example a number, fails here with a message naming templateId and
      // the actual type.
      throw new ScriptException(
          "Invalid type passed for " + TEMPLATE_ID_KEYWORD + ". Expected Text but found: " + templateIdAsValue.getType().toString());
    }
    // The type check runs first, so only text values reach here; a null or empty one fails with a
    // ScriptException.
    if (IsNullOrEmpty.isNullOrEmpty(templateIdAsValue)) {
      throw new ScriptException("Null value passed for templateId");
    }

    String templateId = (String) templateIdAsValue.getValue();
    // The string is not parsed here; the helper receives it raw together with the locale.
    return infoFunctionHelper.getConnectedSystemTemplatesForConnectedSystem(templateId, userLocale);
  }
}
