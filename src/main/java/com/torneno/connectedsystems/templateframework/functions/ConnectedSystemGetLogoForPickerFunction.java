package com.torneno.connectedsystems.templateframework.functions;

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
 A public function to get the logo for a given connected system template id.
 Use this only for loading the logo for the connected system picker.
 */
public class ConnectedSystemGetLogoForPickerFunction extends Function {
  private static final long serialVersionUID = 1L;

  private static final Integer TEMPLATE_ID_INDEX = 0;
  private static final String FN_NAME = "connectedsystems_getLogoForConnectedSystemPicker";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 1, 1);
    // Reads the argument's runtime value. A non-string argument fails this cast.
    String connectedSystemTemplateId = (String) value[TEMPLATE_ID_INDEX].getRuntimeValue().getValue();
    final boolean isTemplateIdEmpty = connectedSystemTemplateId == null || connectedSystemTemplateId.isEmpty();
    // Default to HTTP if template id is empty
    connectedSystemTemplateId = isTemplateIdEmpty ? "system.http" : connectedSystemTemplateId;

    // The result is absolute: the base URI followed by a path such as
    // /rest/a/integrations/latest/connectedSystem/type/<encoded id>/logo/picker.
    String baseUrl = context.getExpressionEnvironment().getSettingsProvider().getSuiteBaseUri();
    TemplateId templateId = TemplateId.parse(connectedSystemTemplateId);

    String logoPath = new ConnectedSystemTemplateUriBuilder().getPickerLogoUri(templateId);

    // Plain concatenation adds no separator. A base URI that ends in a slash therefore produces a
    // double slash.
    return Type.STRING.valueOf(baseUrl + logoPath);
  }
}
