// Stand-in for the platform: builds a record of a record type field by field; each value is cast
// to its field's type; fields not put stay null.
package com.torneno.core.util;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FluentRecord implements FluentFieldAddressable {
  private final Type type;
  private final Object[] fieldValues;

  private FluentRecord(Type type) {
    if (!type.isRecordType()) {
      throw new IllegalArgumentException(type + " is not a record type");
    }
    this.type = type;
    this.fieldValues = new Object[type.getFieldNames().length];
  }

  public static FluentRecord create(Type type) {
    return new FluentRecord(type);
  }

  @Override
  public FluentRecord put(String key, Value value) {
    int i = type.fieldIndex(key);
    if (i < 0) {
      throw new IllegalArgumentException(type + " has no field " + key);
    }
    Type fieldType = type.getFieldType(key);
    fieldValues[i] = fieldType.cast(value, DefaultSession.getDefaultSession()).getValue();
    return this;
  }

  /** Puts a Java value (or the field type's stored form) as the field's value. */
  public FluentRecord put(String key, Object value) {
    return put(key, Value.valueOf(DefaultSession.getDefaultSession(), value));
  }

  public Record toRecord() {
    return new Record(type, fieldValues);
  }

  @Override
  public Value toValue() {
    return new Value(type, toRecord());
  }
}
