// Stand-in for the platform: the display name of a type given its id.
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;

import java.util.Locale;
import java.util.function.Function;

@SuppressWarnings("rawtypes")
public class TypenameForDisplay {
  private final Function<Long, Type> typeById;

  public TypenameForDisplay(Function<Long, Type> typeById) {
    this.typeById = typeById;
  }

  public String typeToString(Long typeId, Locale locale) {
    return typeById.apply(typeId).getDatatype().getLocalizedName(locale);
  }
}
