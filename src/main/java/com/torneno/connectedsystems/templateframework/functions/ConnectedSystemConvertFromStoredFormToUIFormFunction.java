/*
 * Turns a stored-form configuration descriptor into its UI form for an internal script function.
 * The function accepts exactly one argument. An absent descriptor is answered with a typed null
 * dictionary. Anything else is passed unchanged through Convert, from the stored form to the UI
 * form.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Internal function used by Talsatra to deserialize the stored form of a configuration descriptor into the UI form.
 */
public class ConnectedSystemConvertFromStoredFormToUIFormFunction extends
    PublicFunction {

  private static final String FN_NAME = "connectedsystems_convertFromStoredFormToUIForm_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient Convert convert;

  public ConnectedSystemConvertFromStoredFormToUIFormFunction(Convert convert) {
    this.convert = convert;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Requires exactly one argument; a minimum of 1 and a maximum of 1.
    check(value, 1, 1);

    // The checks run left to right, so each later dereference is reached only when the earlier
    // part is non-null; any null level yields a typed null dictionary instead of a conversion.
    if (value[0] == null || value[0].getValue() == null || value[0].getRuntimeValue().getValue() == null) {
      return Type.DICTIONARY.nullValue();
    }

    Value storedConfigurationDescriptor = value[0];

    // The whole Value, not its unwrapped payload, is handed to the stored-to-UI converter.
    return convert.fromStoredForm().toUIForm().convertConfigurationDescriptor(storedConfigurationDescriptor);
  }

}
