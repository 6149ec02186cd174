// Stand-in for the platform: the OutboundIntegrationAuthBasic record type, basic authentication details (username and password: text or encrypted text).
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class OutboundIntegrationAuthBasicConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "OutboundIntegrationAuthBasic");

  static {
    Type.registerRecordType(QNAME, new String[] {"username", "password", "isPreemptive"},
        new Type<?>[] {Type.VARIANT, Type.VARIANT, Type.BOOLEAN});
  }

  private OutboundIntegrationAuthBasicConstants() {
  }
}
