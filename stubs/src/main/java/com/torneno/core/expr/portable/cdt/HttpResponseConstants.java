// Stand-in for the platform: the HttpResponse record type, an HTTP response.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class HttpResponseConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "HttpResponse");

  static {
    Type.registerRecordType(QNAME, new String[] {"statusLine", "statusCode", "headers", "contentType", "body"},
        new Type<?>[] {Type.STRING, Type.INTEGER, Type.DICTIONARY, Type.STRING, Type.VARIANT});
  }

  private HttpResponseConstants() {
  }
}
