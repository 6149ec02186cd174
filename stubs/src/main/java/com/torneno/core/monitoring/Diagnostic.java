// Stand-in for the platform: one named diagnostic recorded during an evaluation, with its value
// and the time it was taken.
package com.torneno.core.monitoring;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;
import com.torneno.core.util.FluentRecord;
import com.torneno.type.TalsatraTypeLong;

import java.sql.Timestamp;

@SuppressWarnings("rawtypes")
public class Diagnostic {
  private final String name;
  private final Value value;
  private final Timestamp timestamp;

  public Diagnostic(String name, Value value) {
    this(name, value, new Timestamp(System.currentTimeMillis()));
  }

  public Diagnostic(String name, Value value, Timestamp timestamp) {
    this.name = name;
    this.value = value;
    this.timestamp = timestamp;
  }

  public String getName() {
    return name;
  }

  public Value getValue() {
    return value;
  }

  public Timestamp getTimestamp() {
    return timestamp;
  }

  /** The diagnostic as a record of the platform's Diagnostic type (name, value, timestamp). */
  public Value toValue() {
    return FluentRecord.create(Type.getType(DiagnosticConstants.QNAME))
        .put("name", Type.STRING.valueOf(name))
        .put("value", value)
        .put("timestamp", API.javaToCore(TalsatraTypeLong.TIMESTAMP, timestamp))
        .toValue();
  }
}
