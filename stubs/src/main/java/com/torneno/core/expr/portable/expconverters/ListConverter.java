// Stand-in for the platform: writes lists as {item, ...}, cast to the list's type unless it is a
// list of Any Type.
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ListConverter extends ExpressionWriter {
  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, TalsatraScriptContext context, Type forcedCastType) {
    String items = items(type, value, simplifyMask, typeToWrapperRuleMap, customConverters, context);
    return type == Type.LIST_OF_VARIANT ? items : displayCastExpression(type, items, simplifyMask, forcedCastType);
  }

  /**
   * The items as {item, ...} (not cast; the caller casts to the type given): the stored form given
   * where not null, read as a list of that type, else the value's items, each written as its own
   * type (a value that is no list is first cast to the type given).
   */
  public String convert(Type type, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, Object value, TalsatraScriptContext context, Type forcedCastType) {
    if (value != null || expressionValue == null) {
      return items(type, value, simplifyMask, typeToWrapperRuleMap, customConverters, context);
    }
    Value list = expressionValue.getType().isListType() ? expressionValue : type.cast(expressionValue, context);
    return items(list.getType(), list.getValue(), simplifyMask, typeToWrapperRuleMap, customConverters, context);
  }

  private static String items(Type type, Object value, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, TalsatraScriptContext context) {
    if (value == null) {
      return "{}";
    }
    Type elementType = type.typeOf();
    StringBuilder sb = new StringBuilder("{");
    for (Object item : (Object[]) value) {
      Value itemValue = elementType == Type.VARIANT ? (Value) item : new Value(elementType, item);
      sb.append(sb.length() > 1 ? ", " : "").append(ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(itemValue,
          simplifyMask, typeToWrapperRuleMap, customConverters, null, context));
    }
    return sb.append("}").toString();
  }
}
