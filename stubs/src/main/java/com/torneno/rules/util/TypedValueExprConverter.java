// Stand-in for the platform: writes a public-API value as expression text that evaluates back to it.
package com.torneno.rules.util;

import com.torneno.core.API;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.suiteapi.type.TypedValue;

public final class TypedValueExprConverter {
  private TypedValueExprConverter() {
  }

  public static String typedValueToExecutionExpr(TypedValue typedValue) {
    return ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(API.typedValueToValue(typedValue), 0, null, null, null, null);
  }
}
