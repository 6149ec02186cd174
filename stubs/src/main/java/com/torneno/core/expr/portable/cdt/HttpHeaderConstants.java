// Stand-in for the platform: the HttpHeader record type, an HTTP header (name, value), and the
// HttpKeyValuePair type of the same shape.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class HttpHeaderConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "HttpHeader");

  static {
    type();
    // A header or query parameter as the HTTP functions take it.
    Type.registerRecordType(new QName(Type.SYSTEM_NAMESPACE, "HttpKeyValuePair"), new String[] {"name", "value"},
        new Type<?>[] {Type.STRING, Type.STRING});
  }

  /** The HttpHeader type (registered on first use). */
  static Type<?> type() {
    return Type.registerRecordType(QNAME, new String[] {"name", "value"}, new Type<?>[] {Type.STRING, Type.STRING});
  }

  private HttpHeaderConstants() {
  }
}
