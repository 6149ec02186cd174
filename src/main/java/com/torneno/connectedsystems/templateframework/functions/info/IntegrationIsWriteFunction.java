/*
 * Reports whether an integration template performs a write. eval reads one template ID string, and
 * a null or empty ID yields a null boolean rather than an error. Any other ID is parsed, its
 * integration template descriptor is fetched from the registry given at construction, and the
 * descriptor's write flag is returned as a boolean.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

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

/**
 * Returns a boolean indicating whether the integration template is a write operation,
 * or a null boolean when no template ID is given
 */
public class IntegrationIsWriteFunction extends Function {
  private static final long serialVersionUID = 1L;
  /**
   * This boxed Integer is auto-unboxed when used as the array index below.
   */
  private static final Integer TEMPLATE_ID_INDEX = 0;
  private static final String[] keywords = new String[] { "templateId" };

  private static final String FN_NAME = "connectedsystems_isWriteIntegration";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  // can't assume ConnectedSystemTemplateRegistry is serializable
  private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

  public IntegrationIsWriteFunction(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    // Registers templateId as the argument's keyword with the base class.
    setKeywords(keywords);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 1, 1);
    String templateId = (String) value[TEMPLATE_ID_INDEX].getValue();

    // The null test comes before isEmpty, and both come before parsing, so a blank argument never
    // reaches TemplateId.parse or the registry.
    if (templateId == null || templateId.isEmpty()) {
      return Type.BOOLEAN.nullValue();
    }

    IntegrationTemplateDescriptor integrationTemplateDescriptor = connectedSystemTemplateRegistry.getIntegrationTemplateDescriptor(TemplateId.parse(templateId));
    // A descriptor whose isWrite is false gives a false boolean, not null; null comes only from
    // the guard above.
    return Type.getBooleanValue(integrationTemplateDescriptor.isWrite());
  }
}
