// Stand-in for the platform: the IntegrationError record type (title, message, detail).
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class IntegrationErrorConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "IntegrationError");

  static {
    Type.registerRecordType(QNAME, new String[] {"title", "message", "detail"},
        new Type<?>[] {Type.STRING, Type.STRING, Type.STRING});
  }

  private IntegrationErrorConstants() {
  }
}
