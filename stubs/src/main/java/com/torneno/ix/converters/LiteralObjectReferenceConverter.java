// Stand-in for the platform: writes an object reference as the reference expression
// sys!reference_talsatra_internal(type id, uuid) (see ReferenceFunction); a document no longer in
// the store is written as a plain literal.
package com.torneno.ix.converters;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.functions.ReferenceFunction;
import com.torneno.suiteapi.personalization.UserService;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class LiteralObjectReferenceConverter extends ExpressionWriter {
  private final BinderFacade binderFacade;

  public LiteralObjectReferenceConverter(BinderFacade binderFacade, UserService userService) {
    this.binderFacade = binderFacade;
  }

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters,
      TalsatraScriptContext context, Type forcedCastType) {
    String uuid = type == Type.DOCUMENT && value != null ? binderFacade.getDocumentUuid(((Number) value).intValue()) : null;
    if (uuid == null) {
      return ConvertToTalsatraExpression.literal(type, value);
    }
    return ReferenceFunction.FN_ID + "(" + type.getTypeId() + ", " + ConvertToTalsatraExpression.quote(uuid) + ")";
  }
}
