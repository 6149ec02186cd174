// Stand-in for the platform: writes records as type!{namespace}Name(field: value, ...); subclasses
// may act before and after each field.
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.Record;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class AbstractRecordConverter extends ExpressionWriter {
  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, TalsatraScriptContext context, Type forcedCastType) {
    if (value == null) {
      return "cast(" + typeLiteral(type) + ", null)";
    }
    Record record = (Record) value;
    StringBuilder sb = new StringBuilder(typeLiteral(type)).append("(");
    boolean first = true;
    for (String field : record.getFieldKeys()) {
      preProcess(field, context);
      String item = ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(record.getValue(field), simplifyMask,
          typeToWrapperRuleMap, customConverters, null, context);
      postProcess(field, context);
      sb.append(first ? "" : ", ").append(field).append(": ").append(item);
      first = false;
    }
    return sb.append(")").toString();
  }

  protected void preProcess(String key, TalsatraScriptContext context) {
  }

  protected void postProcess(String key, TalsatraScriptContext context) {
  }
}
