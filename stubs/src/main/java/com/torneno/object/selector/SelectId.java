// Stand-in for the platform: selects one object by its uuid (and type, when given).
package com.torneno.object.selector;

import com.torneno.expr.server.fn.object.ObjectPropertyName;

import java.util.Map;

public class SelectId extends Select {
  private final Long typeId;
  private final String uuid;

  SelectId(Long typeId, String uuid) {
    this.typeId = typeId;
    this.uuid = uuid;
  }

  public static Select buildUuidReference(Long typeId, String uuid) {
    return new SelectId(typeId, uuid);
  }

  @Override
  public boolean selects(Map<String, Object> properties) {
    return uuid != null && uuid.equals(properties.get(ObjectPropertyName.UUID.getParameterName()))
        && (typeId == null || typeId.equals(properties.get(ObjectPropertyName.TYPE.getParameterName())));
  }
}
