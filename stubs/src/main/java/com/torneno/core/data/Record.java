// Stand-in for the platform: a value of a record type (a registered datatype): its fields'
// Java values in the type's declared order.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Record implements FieldAddressable, java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final Type type;
  private final Object[] fieldValues;

  public Record(Type type, Object[] fieldValues) {
    if (!type.isRecordType()) {
      throw new IllegalArgumentException(type + " is not a record type");
    }
    if (fieldValues.length != type.getFieldNames().length) {
      throw new IllegalArgumentException(type + " has " + type.getFieldNames().length + " fields, not " + fieldValues.length);
    }
    this.type = type;
    this.fieldValues = new Object[fieldValues.length];
    for (int i = 0; i < fieldValues.length; i++) {
      this.fieldValues[i] = fieldValues[i] instanceof Value ? storage(type.getFieldType(i), (Value) fieldValues[i]) : fieldValues[i];
    }
  }

  /** A field given as a Value is stored in its field type's form. */
  private static Object storage(Type fieldType, Value value) {
    if (fieldType == Type.VARIANT) {
      return value instanceof Variant ? value : new Variant(value);
    }
    return fieldType.cast(value, DefaultSession.getDefaultSession()).getValue();
  }

  public int size() {
    return fieldValues.length;
  }

  /** True where the record type has no such field or the field is null. */
  public boolean isNull(String key) {
    return Value.isNull(getValue(key));
  }

  public Type getType() {
    return type;
  }

  /** The Java value of the field; null where the record type has no such field. */
  public Object get(String key) {
    int i = type.fieldIndex(String.valueOf(key));
    return i < 0 ? null : fieldValues[i];
  }

  @Override
  public Value getValue(String key) {
    int i = type.fieldIndex(key);
    return i < 0 ? null : field(i);
  }

  @Override
  public Object getAtKey(String key) {
    Value v = getValue(key);
    return v == null ? null : v.getRuntimeValue().getValue();
  }

  private Value field(int i) {
    Type fieldType = type.getFieldType(i);
    if (fieldType == Type.VARIANT) {
      return fieldValues[i] == null ? Type.NULL.nullValue() : (Value) fieldValues[i];
    }
    return new Value(fieldType, fieldValues[i]);
  }

  /** A copy with the field set to the value cast to the field's type. */
  public Record with(String key, Value value, Session session) {
    int i = type.fieldIndex(key);
    if (i < 0) {
      throw new IllegalArgumentException(type + " has no field " + key);
    }
    Object[] copy = fieldValues.clone();
    copy[i] = type.getFieldType(key).cast(value, session).getValue();
    return new Record(type, copy);
  }

  @Override
  public java.util.List<String> getFieldKeys() {
    return java.util.Arrays.asList(type.getFieldNames());
  }

  public Value[] getValues() {
    Value[] values = new Value[fieldValues.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = field(i);
    }
    return values;
  }

  @Override
  public boolean containsKey(Object key) {
    return key instanceof String && type.fieldIndex((String) key) >= 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Record && type.equals(((Record) o).type) && java.util.Arrays.deepEquals(fieldValues, ((Record) o).fieldValues);
  }

  @Override
  public int hashCode() {
    return 31 * type.hashCode() + java.util.Arrays.deepHashCode(fieldValues);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(type.getTypeName()).append("[");
    String[] keys = type.getFieldNames();
    Value[] values = getValues();
    for (int i = 0; i < keys.length; i++) {
      sb.append(i > 0 ? ", " : "").append(keys[i]).append("=").append(values[i]);
    }
    return sb.append("]").toString();
  }
}
