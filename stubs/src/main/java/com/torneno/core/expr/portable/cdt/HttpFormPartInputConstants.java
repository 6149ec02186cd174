// Stand-in for the platform: the HttpFormPartInput record type, a form part as a designer enters it.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class HttpFormPartInputConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "HttpFormPartInput");

  static {
    Type.registerRecordType(QNAME, new String[] {"name", "contentType", "value"},
        new Type<?>[] {Type.STRING, Type.STRING, Type.VARIANT});
  }

  private HttpFormPartInputConstants() {
  }
}
