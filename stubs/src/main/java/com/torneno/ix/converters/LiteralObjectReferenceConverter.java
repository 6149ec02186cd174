// Stand-in for the platform: writes a design-object reference as the expression
// sys!reference_talsatra_internal(typeId, "uuid"), which import evaluates back to the object's id.
package com.torneno.ix.converters;

import com.torneno.core.expr.portable.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.functions.ReferenceFunction;
import com.torneno.suiteapi.personalization.UserService;

import java.util.Map;

public class LiteralObjectReferenceConverter {
  private final BinderFacade binderFacade;

  public LiteralObjectReferenceConverter(BinderFacade binderFacade, UserService userService) {
    this.binderFacade = binderFacade;
  }

  /** The reference expression of the object with this id; the other arguments shape other kinds of literal. */
  public String convert(Type<?> type, Object id, Object context, int flags, Map<?, ?> typeNames, Map<?, ?> localNames,
      Object session, Object locale) {
    String uuid = id == null ? null : binderFacade.getUuid(((Number) id).longValue());
    return ReferenceFunction.FN_ID + "(" + type.getTypeId() + ", \"" + (uuid == null ? String.valueOf(id) : uuid) + "\")";
  }
}
