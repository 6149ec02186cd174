// Stand-in for the platform: the NameValue record type, a name and value as an integration designer writes them (either may be text or an expression).
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class NameValueConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "NameValue");

  static {
    Type.registerRecordType(QNAME, new String[] {"name", "value"},
        new Type<?>[] {Type.VARIANT, Type.VARIANT});
  }

  private NameValueConstants() {
  }
}
