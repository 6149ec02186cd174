// Stand-in for the platform: selects every object of one type.
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;

import java.util.Map;

public class SelectType extends Select {
  private final Long typeId;

  public SelectType(Type<?> type) {
    this(type.getTypeId());
  }

  SelectType(Long typeId) {
    this.typeId = typeId;
  }

  @Override
  public boolean selects(Map<String, Object> properties) {
    return typeId.equals(properties.get(ObjectPropertyName.TYPE.getParameterName()));
  }
}
