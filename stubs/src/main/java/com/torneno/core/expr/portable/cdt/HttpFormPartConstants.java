// Stand-in for the platform: the HttpFormPart record type, a part of a multipart body (value: text or document).
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class HttpFormPartConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "HttpFormPart");

  static {
    Type.registerRecordType(QNAME, new String[] {"name", "contentType", "value"},
        new Type<?>[] {Type.STRING, Type.STRING, Type.VARIANT});
  }

  private HttpFormPartConstants() {
  }
}
