// Stand-in for the platform: the LabelValue record type (label, value: a list of Any Type).
package com.torneno.type.system;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class LabelValue {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "LabelValue");

  static {
    Type.registerRecordType(QNAME, new String[] {"label", "value"}, new Type<?>[] {Type.STRING, Type.LIST_OF_VARIANT});
  }

  private LabelValue() {
  }
}
