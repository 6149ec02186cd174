// Stand-in for the platform: writes values as expression text that evaluates back to them:
// "text" (quotes doubled), numbers, true/false, null, lists {a, b} (typed lists cast to their
// type), dictionaries {key: value}, records type!{namespace}Name(field: value), other typed values
// cast(type!{...}Name, stored form). Values of a type in typeToWrapperRuleMap are wrapped in a
// call of that rule; custom converters write the types they are given.
package com.torneno.core.expr.portable;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.expconverters.AbstractRecordConverter;
import com.torneno.core.expr.portable.expconverters.DictionaryConverter;
import com.torneno.core.expr.portable.expconverters.ExpressionConverter;
import com.torneno.core.expr.portable.expconverters.ListConverter;

import java.util.Collections;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class ConvertToTalsatraExpression {
  private static final DictionaryConverter DICTIONARIES = new DictionaryConverter();
  private static final ListConverter LISTS = new ListConverter();
  private static final ExpressionConverter EXPRESSIONS = new ExpressionConverter();
  private static final AbstractRecordConverter RECORDS = new AbstractRecordConverter() {
  };

  private ConvertToTalsatraExpression() {
  }

  public static String ofWithTypeToWrapperRuleMapping(Value value, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, Type forcedCastType, TalsatraScriptContext context) {
    Map<Type, String> wrappers = typeToWrapperRuleMap == null ? Collections.emptyMap() : typeToWrapperRuleMap;
    Map<Type, ExpressionWriter> custom = customConverters == null ? Collections.emptyMap() : customConverters;
    Value v = Devariant.devariant(value);
    if (v == null) {
      return "null";
    }
    Type type = v.getType();
    ExpressionWriter writer = custom.get(type);
    if (writer == null) {
      writer = writerFor(type);
    }
    String expression = writer == null ? literal(type, v.getValue())
        : writer.convert(type, v.getValue(), v, simplifyMask, wrappers, custom, context, forcedCastType);
    String rule = wrappers.get(type);
    return rule == null ? expression : rule + "(" + expression + ")";
  }

  private static ExpressionWriter writerFor(Type type) {
    if (type == Type.DICTIONARY || type == Type.MAP) {
      return DICTIONARIES;
    }
    if (type.isListType()) {
      return LISTS;
    }
    if (type.isRecordType()) {
      return RECORDS;
    }
    if (type == Type.EXPRESSION) {
      return EXPRESSIONS;
    }
    return null;
  }

  /** A value of a type with no writer of its own. */
  public static String literal(Type type, Object storage) {
    if (storage == null) {
      return type == Type.NULL ? "null" : "cast(" + ExpressionWriter.typeLiteral(type) + ", null)";
    }
    if (type == Type.STRING) {
      return quote((String) storage);
    }
    if (type == Type.BOOLEAN) {
      return ((Number) storage).intValue() == 0 ? "false" : "true";
    }
    if (type == Type.INTEGER) {
      return storage.toString();
    }
    if (type == Type.DOUBLE) {
      return new Value(Type.DOUBLE, storage).toString() + (((Double) storage) % 1 == 0 ? ".0" : "");
    }
    if (storage instanceof Number) {
      return "cast(" + ExpressionWriter.typeLiteral(type) + ", " + storage + ")";
    }
    return "cast(" + ExpressionWriter.typeLiteral(type) + ", " + quote(String.valueOf(storage)) + ")";
  }

  public static String quote(String text) {
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }
}
