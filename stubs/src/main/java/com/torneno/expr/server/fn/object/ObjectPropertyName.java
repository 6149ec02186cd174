// Stand-in for the platform: the properties an object query can filter on and answer.
package com.torneno.expr.server.fn.object;

public enum ObjectPropertyName {
  NAME("name"),
  UUID("uuid"),
  TYPE("type"),
  VERSION_NUMBER("versionNumber"),
  INTEGRATION_TYPE("integrationType"),
  IS_CURRENT_VERSION("isCurrentVersion"),
  IS_SYSTEM_RULE("isSystemRule");

  private final String parameterName;

  ObjectPropertyName(String parameterName) {
    this.parameterName = parameterName;
  }

  public String getParameterName() {
    return parameterName;
  }
}
