// Stand-in for the platform: what JSON conversions need: the type service.
package com.torneno.type.json;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.DocumentMarkingContext;

public class JsonContext extends DocumentMarkingContext {
  private final TypeService typeService;

  public JsonContext(TypeService typeService) {
    this.typeService = typeService;
  }

  private boolean removeNullOrEmptyFields;

  /** Whether null and empty fields are left out of JSON objects written with this context. */
  public void removeNullOrEmptyFields(boolean remove) {
    this.removeNullOrEmptyFields = remove;
  }

  public boolean isRemoveNullOrEmptyFields() {
    return removeNullOrEmptyFields;
  }

  public TypeService getTypeService() {
    return typeService;
  }
}
