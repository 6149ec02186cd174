// Stand-in for the platform: conversions between the value model (Value, its "core" stored forms)
// and the public API's TypedValue ("java" forms). The java forms: dictionaries and maps are
// Map<TypedValue, TypedValue> (Text keys); records are Object[] of their fields' java forms in
// declared order; lists are arrays of their items' java forms (lists of Any Type: TypedValue[]);
// date-times are java.sql.Timestamp; booleans are Boolean or 0/1; other types are the same in both.
package com.torneno.core;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class API {
  private API() {
  }

  public static Value typedValueToValue(TypedValue typedValue) {
    if (typedValue == null || typedValue.getInstanceType() == null) {
      return Type.NULL.nullValue();
    }
    Type type = Type.getType(typedValue.getInstanceType());
    return new Value(type, javaToCore(type, typedValue.getValue()));
  }

  public static TypedValue valueToTypedValue(Value value) {
    Value v = Devariant.devariant(value);
    if (v == null) {
      return new TypedValue(TalsatraTypeLong.NULL, null);
    }
    return new TypedValue(v.getType().getTypeId(), coreToJava(v.getType(), v.getValue()));
  }

  public static Object typedValueToCore(TypedValue typedValue) {
    return typedValueToValue(typedValue).getValue();
  }

  public static TypedValue coreToTypedValue(Long typeId, Object core) {
    return new TypedValue(typeId, coreToJava(typeId, core));
  }

  public static Object coreToJava(Long typeId, Object core) {
    return coreToJava(Type.getType(typeId), core);
  }

  public static Object javaToCore(Long typeId, Object java) {
    return javaToCore(Type.getType(typeId), java);
  }

  private static Object coreToJava(Type type, Object core) {
    if (core == null) {
      return null;
    }
    if (type == Type.VARIANT) {
      return valueToTypedValue((Value) core);
    }
    if (type == Type.TIMESTAMP) {
      return Cast.toTimestamp(((Number) core).doubleValue());
    }
    if (core instanceof Dictionary || core instanceof ImmutableDictionary) {
      AbstractTalsatraMap<?> map = (AbstractTalsatraMap<?>) core;
      Map<TypedValue, TypedValue> java = new LinkedHashMap<>();
      for (String key : map.getFieldKeys()) {
        java.put(new TypedValue(TalsatraTypeLong.STRING, key), valueToTypedValue(map.get(key)));
      }
      return java;
    }
    if (core instanceof Record) {
      Record record = (Record) core;
      String[] names = record.getType().getFieldNames();
      Object[] java = new Object[names.length];
      for (int i = 0; i < names.length; i++) {
        java[i] = coreToJava(record.getType().getFieldType(i), record.get(names[i]));
      }
      return java;
    }
    if (type.isListType()) {
      Type elementType = type.typeOf();
      Object[] items = (Object[]) core;
      Object[] java;
      if (elementType == Type.VARIANT) {
        java = new TypedValue[items.length];
      } else if (elementType.isRecordType()) {
        java = new Object[items.length][];
      } else if (elementType == Type.DICTIONARY || elementType == Type.MAP) {
        java = new Map[items.length];
      } else if (elementType == Type.TIMESTAMP) {
        java = new java.sql.Timestamp[items.length];
      } else {
        java = (Object[]) Array.newInstance(elementType.getStorageClass(), items.length);
      }
      for (int i = 0; i < items.length; i++) {
        java[i] = coreToJava(elementType, items[i]);
      }
      return java;
    }
    return core;
  }

  private static Object javaToCore(Type type, Object java) {
    if (java == null) {
      return null;
    }
    if (java instanceof TypedValue && !type.isListType()) {
      TypedValue tv = (TypedValue) java;
      Value inner = typedValueToValue(tv);
      return type == Type.VARIANT ? new Variant(inner) : type.cast(inner, DefaultSession.getDefaultSession()).getValue();
    }
    if (type == Type.VARIANT) {
      return new Variant(Value.valueOf(java));
    }
    if (type == Type.TIMESTAMP && java instanceof java.util.Date) {
      return Cast.toKTimestamp(((java.util.Date) java).getTime());
    }
    if (type == Type.BOOLEAN && java instanceof Boolean) {
      return (Boolean) java ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    if ((type == Type.DICTIONARY || type == Type.MAP) && java instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) java;
      String[] keys = new String[map.size()];
      Value[] values = new Value[map.size()];
      int i = 0;
      for (Map.Entry<?, ?> e : map.entrySet()) {
        Object k = e.getKey() instanceof TypedValue ? ((TypedValue) e.getKey()).getValue() : e.getKey();
        keys[i] = String.valueOf(k);
        values[i] = e.getValue() instanceof TypedValue ? typedValueToValue((TypedValue) e.getValue()) : Value.valueOf(e.getValue());
        i++;
      }
      return type == Type.DICTIONARY ? new Dictionary(keys, values) : new ImmutableDictionary(keys, values);
    }
    if (type.isRecordType() && java instanceof Object[]) {
      Object[] fields = (Object[]) java;
      String[] names = type.getFieldNames();
      Object[] core = new Object[names.length];
      for (int i = 0; i < names.length && i < fields.length; i++) {
        core[i] = javaToCore(type.getFieldType(i), fields[i]);
      }
      return new Record(type, core);
    }
    if (type.isListType() && java.getClass().isArray()) {
      Type elementType = type.typeOf();
      int length = Array.getLength(java);
      Object[] core = (Object[]) Array.newInstance(elementType.getStorageClass(), length);
      for (int i = 0; i < length; i++) {
        core[i] = javaToCore(elementType, Array.get(java, i));
      }
      return core;
    }
    if (java instanceof Number && type.getStorageClass() == Integer.class) {
      return ((Number) java).intValue();
    }
    if (java instanceof Number && type.getStorageClass() == Double.class) {
      return ((Number) java).doubleValue();
    }
    return java;
  }
}
