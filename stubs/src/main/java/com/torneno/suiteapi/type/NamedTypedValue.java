// Stand-in for the platform: a named, typed field of a datatype.
package com.torneno.suiteapi.type;

public class NamedTypedValue extends TypedValue {
  private String name;

  public NamedTypedValue() {
  }

  public NamedTypedValue(String name, Long instanceType) {
    super(instanceType);
    this.name = name;
  }

  public NamedTypedValue(String name, Long instanceType, Object value) {
    super(instanceType, value);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
