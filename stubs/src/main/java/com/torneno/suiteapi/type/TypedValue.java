// Stand-in for the platform: a value of the public API, a type id and its Java value.
package com.torneno.suiteapi.type;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class TypedValue implements Serializable {
  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType) {
    this.instanceType = instanceType;
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue other = (TypedValue) o;
    return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return 31 * Objects.hashCode(instanceType) + Arrays.deepHashCode(new Object[] {value});
  }

  @Override
  public String toString() {
    String v = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    return "TypedValue[type=" + instanceType + ", value=" + v + "]";
  }
}
