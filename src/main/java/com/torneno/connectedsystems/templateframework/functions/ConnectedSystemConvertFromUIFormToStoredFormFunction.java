/*
 * Turns a configuration descriptor held in UI form into the stored form for an internal script
 * function. The function takes exactly one argument. An absent argument or payload yields a typed
 * null dictionary. A value that reports itself as null yields an empty dictionary. Anything else
 * goes through Convert, from the UI form to the stored form.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

/**
 * Internal function used by Talsatra to serialize a configuration descriptor represented in the UI form into the
 * stored form.
 */
public class ConnectedSystemConvertFromUIFormToStoredFormFunction extends
    PublicFunction {

  private static final String FN_NAME = "connectedsystems_convertFromUIFormToStoredForm_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient Convert convert;

  public ConnectedSystemConvertFromUIFormToStoredFormFunction(Convert convert) {
    this.convert = convert;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Exactly one argument is accepted.
    check(value, 1, 1);

    // Either a missing argument or a missing payload produces a null dictionary typed as
    // DICTIONARY.
    if (value[0] == null || value[0].getValue() == null) {
      return Type.DICTIONARY.nullValue();
    }

    // Unchecked assignment from the raw Value array; the argument is treated as a dictionary
    // without a type check here.
    Value<Dictionary> configDescriptorInUIForm = value[0];

    // A value that passes the payload check yet still reports isNull() gets an empty dictionary,
    // not a null one.
    if (configDescriptorInUIForm.isNull()) {
      return FluentDictionary.create().toValue();
    }
    return convert.fromUIForm().toStoredForm().convertConfigurationDescriptor(configDescriptorInUIForm);

  }


}
