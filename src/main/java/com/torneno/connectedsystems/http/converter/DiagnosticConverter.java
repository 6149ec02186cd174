package com.torneno.connectedsystems.http.converter;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.util.FluentRecord;
import com.torneno.type.TalsatraTypeLong;

public final class DiagnosticConverter {

  private DiagnosticConverter() {
  }

  /**
   * Looked up once when the class is first loaded and reused for every conversion.
   */
  private static final Type diagnosticType = Type.getType(DiagnosticConstants.QNAME);

  /**
   * Convert a {@link Diagnostic} Java object to an Talsatra CDT, a {@link Value}
   *
   * @param diagnostic The {@link Diagnostic} to convert
   * @return A Value representing that diagnostic object
   */
  public static Value convertDiagnosticToValue(Diagnostic diagnostic) {
    return convertDiagnosticToFluentRecord(diagnostic).toValue();
  }

  private static FluentRecord convertDiagnosticToFluentRecord(Diagnostic diagnostic) {
    // Only the timestamp goes through javaToCore, so the record holds its core form; name and
    // value are stored as given.
    return FluentRecord.create(diagnosticType)
        .put("name", diagnostic.getName())
        .put("value", diagnostic.getValue())
        .put("timestamp", (Object) API.javaToCore(TalsatraTypeLong.TIMESTAMP, diagnostic.getTimestamp()));
  }
}
