// Stand-in for the platform: the RuleDefinition data type (the rule an integration is saved as).
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public class RuleDefinition {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "RuleDefinition");

  static {
    type();
  }

  /** The record type (registered on first use). */
  static Type<?> type() {
    return Type.registerRecordType(QNAME, new String[] {"uuid", "name"},
        new Type<?>[] {Type.STRING, Type.STRING});
  }

  private String uuid;
  private String name;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
