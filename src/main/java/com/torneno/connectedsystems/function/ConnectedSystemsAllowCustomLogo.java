/*
 * Script function connectedsystems_allowCustomLogo returns a script boolean that is true only when
 * its single argument equals the template id system.[jdbc].
 */
package com.torneno.connectedsystems.function;

import com.torneno.core.Constants;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemsAllowCustomLogo extends Function {

  private static final long serialVersionUID = 1L;
  private static final int TEMPLATE_ID_INDEX = 0;
  private static final String FN_NAME = "connectedsystems_allowCustomLogo";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {

    check(value, 1, 1);
    Object connectedSystemTemplateId = value[TEMPLATE_ID_INDEX].getValue();
    // Calling equals on the literal means a null or non-string argument yields false rather than
    // failing; the chosen integer flag is then converted to a script boolean.
    Integer booleanVal = "system.[jdbc]".equals(connectedSystemTemplateId) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    return Type.BOOLEAN.valueOf(booleanVal);
  }
}
