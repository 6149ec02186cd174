// Stand-in for the platform: writes an Expression value as its own text (null where it is empty).
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class ExpressionConverter extends ExpressionWriter {
  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, TalsatraScriptContext context, Type forcedCastType) {
    String text = value == null ? "" : ((String) value).trim();
    return text.isEmpty() ? "null" : text;
  }
}
