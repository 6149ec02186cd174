// Stand-in for the platform: writes dictionaries and maps as {key: value, ...}; subclasses may act
// before and after each entry.
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class DictionaryConverter extends ExpressionWriter {
  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, TalsatraScriptContext context, Type forcedCastType) {
    if (value == null) {
      return "null";
    }
    AbstractTalsatraMap<?> map = (AbstractTalsatraMap<?>) value;
    StringBuilder sb = new StringBuilder("{");
    for (String key : map.getFieldKeys()) {
      preProcess(key, context);
      String item = ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(map.get(key), simplifyMask,
          typeToWrapperRuleMap, customConverters, null, context);
      postProcess(key, context);
      sb.append(sb.length() > 1 ? ", " : "").append(ConvertToTalsatraExpression.quote(key)).append(": ").append(item);
    }
    return sb.append("}").toString();
  }

  protected void preProcess(String key, TalsatraScriptContext context) {
  }

  protected void postProcess(String key, TalsatraScriptContext context) {
  }
}
