/*
 * Expression function that resolves a connected-system template id to a logo URL. It asks the logo
 * provider for the template's logo path and prefixes it with the suite base URI taken from the
 * calling script context's settings.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.services.ConnectedSystemTemplateLogoProvider;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetConnectedSystemTemplateLogoFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;
  /**
   * Position of the template id within the argument array; the function takes exactly one
   * argument.
   */
  private static final Integer PLUGIN_ID = 0;
  private static final String FN_NAME = "connectedsystems_getLogoForConnectedSystemTemplate_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider;

  public GetConnectedSystemTemplateLogoFunction(ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider) {
    this.connectedSystemTemplateLogoProvider = connectedSystemTemplateLogoProvider;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 1, 1);
    // The argument's runtime value is cast straight to String, so a non-text argument fails here
    // with a ClassCastException.
    String connectedSystemTemplateId = (String) value[PLUGIN_ID].getRuntimeValue().getValue();

    String logoPath = connectedSystemTemplateLogoProvider.get(connectedSystemTemplateId);

    String baseUrl = context.getExpressionEnvironment().getSettingsProvider().getSuiteBaseUri();

    // Plain concatenation with no separator added: base "/suite" and path "/img/logo.png" yield
    // "/suite/img/logo.png", so the provider's path must carry its own leading slash if one is
    // needed.
    return Type.STRING.valueOf(baseUrl + logoPath);
  }

}
