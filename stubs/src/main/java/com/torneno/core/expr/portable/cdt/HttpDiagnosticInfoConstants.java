// Stand-in for the platform: the HttpDiagnosticInfo record type, the diagnostics of an HTTP call (times as date-times).
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class HttpDiagnosticInfoConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "HttpDiagnosticInfo");

  static {
    Type.registerRecordType(QNAME, new String[] {"totalExpressionEvaluationStartTime", "totalExpressionEvaluationEndTime", "requestStartTime", "requestEndTime", "downloadStartTime", "downloadEndTime", "requestLine", "requestHeaders", "requestBody", "statusLine", "responseHeaders", "encodedBodyHeaders", "responseBody", "contentTypeDisplayHint", "errorCode", "errorTitle", "errorMessage", "errorGuidance"},
        new Type<?>[] {Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP, Type.TIMESTAMP, Type.STRING, HttpHeaderConstants.type().listOf(), Type.STRING, Type.STRING, HttpHeaderConstants.type().listOf(), HttpHeaderConstants.type().listOf(), Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING});
  }

  private HttpDiagnosticInfoConstants() {
  }
}
