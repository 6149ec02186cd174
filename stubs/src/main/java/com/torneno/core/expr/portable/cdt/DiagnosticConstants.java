// Stand-in for the platform: the Diagnostic record type (name, value, timestamp).
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class DiagnosticConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "Diagnostic");

  static {
    Type.registerRecordType(QNAME, new String[] {"name", "value", "timestamp"},
        new Type<?>[] {Type.STRING, Type.VARIANT, Type.TIMESTAMP});
  }

  private DiagnosticConstants() {
  }
}
