/*
 * Checks whether an outbound integration record holds any expression parameter whose text fails to
 * parse. It reads the record's "parameters" value, unwraps variants, and treats a null value as
 * having no invalid expressions. Each dictionary entry of expression type is parsed, and the first
 * failure makes the method return true.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public final class IntegrationExpressionValidator {

  private IntegrationExpressionValidator() {
  }

  public static boolean hasInvalidExpressions(com.torneno.core.data.Record outboundIntegration) {

    // Assumes the record has a "parameters" field; its value is cast directly to Value.
    Value parametersAsValue = (Value) outboundIntegration.get("parameters");

    if (parametersAsValue.getType().isVariant()) {
      parametersAsValue = (Value) parametersAsValue.getValue();
    }

    // A record with no parameters has nothing to validate and is reported as valid.
    if (parametersAsValue.isNull()) {
      return false;
    }

    Dictionary parameters = (Dictionary) parametersAsValue.getValue();

    for (Map.Entry<String, Variant> entry : parameters.entrySet()) {
      Value value = entry.getValue();

      // Entries may be wrapped in a variant, so they are unwrapped before their type is checked.
      if (value.getType().isVariant()) {
        value = (Value) value.getValue();
      }

      // Only expression-typed entries are parsed; literal values of other types are never checked.
      if (Type.isType(value.getType(), Type.EXPRESSION)) {
        String expressionText = (String) value.getValue();
        try {
          validate(expressionText);
        } catch (Exception ex) {
          return true;
        }
      }
    }
    return false;
  }

  private static void validate(String expressionText) throws ScriptException {
    // Validation is just parsing; the parsed result is discarded and nothing is evaluated.
    ParseFactory.create(expressionText);
  }
}
