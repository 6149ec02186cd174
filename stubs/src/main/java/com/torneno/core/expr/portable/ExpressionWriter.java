// Stand-in for the platform: writes a value of one type as expression text. A custom writer for a
// type replaces the default one (see ConvertToTalsatraExpression).
package com.torneno.core.expr.portable;

import com.torneno.core.expr.TalsatraScriptContext;

import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class ExpressionWriter {
  /**
   * @param type the value's type
   * @param value its stored form
   * @param expressionValue the value
   * @param simplifyMask printer flags
   * @param typeToWrapperRuleMap rules to wrap values of a type in
   * @param customConverters writers by type
   * @param forcedCastType a type to cast the written value to, or null
   */
  public abstract String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters,
      TalsatraScriptContext context, Type forcedCastType);

  /** cast(type!{namespace}Name, expression). */
  protected String displayCastExpression(Type type, String expression, int simplifyMask, Type forcedCastType) {
    return "cast(" + typeLiteral(type) + ", " + expression + ")";
  }

  public static String typeLiteral(Type type) {
    return "type!{" + type.getQualifiedName().getNamespaceURI() + "}" + type.getQualifiedName().getLocalPart();
  }
}
