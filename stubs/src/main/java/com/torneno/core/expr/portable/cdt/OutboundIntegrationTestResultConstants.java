// Stand-in for the platform: the OutboundIntegrationTestResult record type, the result of testing an integration.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class OutboundIntegrationTestResultConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "OutboundIntegrationTestResult");

  static {
    Type.registerRecordType(QNAME, new String[] {"success", "value", "isWrite", "inferredParseType", "currentParseType", "diagnostics", "runtimeExecutionMs", "prepareTimeMs", "executeTimeMs", "transformTimeMs"},
        new Type<?>[] {Type.BOOLEAN, Type.VARIANT, Type.BOOLEAN, Type.STRING, Type.STRING, Type.VARIANT, Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER});
  }

  private OutboundIntegrationTestResultConstants() {
  }
}
