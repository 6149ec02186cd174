// Stand-in for the platform: names one customizable field of one design object (its kind, uuid and
// the field's name) in an import customization file.
package com.torneno.ix;

import java.util.Objects;

public final class ParameterizedPropertyKey {
  private final Type type;
  private final String uuid;
  private final String fieldName;

  private ParameterizedPropertyKey(Type type, String uuid, String fieldName) {
    this.type = type;
    this.uuid = uuid;
    this.fieldName = fieldName;
  }

  public static ParameterizedPropertyKey of(Type type, String uuid, String fieldName) {
    return new ParameterizedPropertyKey(type, uuid, fieldName);
  }

  public Type getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ParameterizedPropertyKey)) {
      return false;
    }
    ParameterizedPropertyKey other = (ParameterizedPropertyKey) o;
    return type == other.type && Objects.equals(uuid, other.uuid) && Objects.equals(fieldName, other.fieldName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, uuid, fieldName);
  }

  @Override
  public String toString() {
    return type + "." + uuid + "." + fieldName;
  }
}
