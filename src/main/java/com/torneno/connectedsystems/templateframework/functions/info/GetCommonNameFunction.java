/*
 * Parses a connected system or integration template ID string and returns its common name as text,
 * using no registry and holding no state beyond its constants.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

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
 * Return the commonName from the Connected System or Integration Template ID
 */
public class GetCommonNameFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getCommonName";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final int ID_INDEX = 0;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Minimum and maximum are both 1, so exactly one argument is read.
    check(value, 1, 1);

    String id = (String) value[ID_INDEX].getValue();
    TemplateId templateId = TemplateId.parse(id);
    // Only the common-name part of the parsed ID reaches the result; other parts such as the
    // version are not returned.
    return Type.STRING.valueOf(templateId.getCommonName());
  }
}
