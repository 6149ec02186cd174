// Stand-in for the platform: what JSON conversions need: the type service.
package com.torneno.type.json;

import com.torneno.suiteapi.type.TypeService;

public class JsonContext {
  private final TypeService typeService;

  public JsonContext(TypeService typeService) {
    this.typeService = typeService;
  }

  public TypeService getTypeService() {
    return typeService;
  }
}
