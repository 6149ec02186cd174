package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.fn.convert.HashToEncryptedValue;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Class used when each ENCRYPTED_TEXT is written
 * <p>Writes the value wrapped in a call to {@link HashToEncryptedValue}
 */
public class EncryptedTextConverter extends ExpressionWriter {
  public EncryptedTextConverter() {}

  @Override
  public String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      TalsatraScriptContext context,
      Type forcedCastType
  ) {
    // All other arguments are ignored; the value's string form goes between the quotes, e.g. abc
    // becomes FN_ID("abc") with the function id in front.
    return HashToEncryptedValue.FN_ID + "(\"" + value + "\")";
  }
}
