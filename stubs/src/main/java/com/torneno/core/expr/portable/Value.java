// Stand-in for the platform: a value of the value model, its Type and the Java value it is stored
// as. Values are immutable: select, insert, update and delete at an index path answer new values.
// Index paths hold Text keys (dictionaries, maps, records) and 1-based Integer indexes (lists).
package com.torneno.core.expr.portable;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.common.Session;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Value<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, 1);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, 0);

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  /** This value with any variant wrapping removed. */
  public Value getRuntimeValue() {
    return com.torneno.core.expr.fn.ref.Devariant.devariant(this);
  }

  public Long getLongType() {
    return type.getTypeId();
  }

  public boolean isNull() {
    return value == null;
  }

  public static boolean isNull(Value<?> value) {
    return value == null || Type.devariant(value).isNull();
  }

  public boolean isVariant() {
    return type == Type.VARIANT;
  }

  /** The value as a Java boolean (cast to Boolean; null is false). */
  public boolean booleanValue() {
    Integer b = Type.BOOLEAN.castStorage(this, (Session) null);
    return b != null && b != 0;
  }

  /** The value cast to Integer (null is 0). */
  public int intValue() {
    Integer i = Type.INTEGER.castStorage(this, (Session) null);
    return i == null ? 0 : i;
  }

  public long longValue() {
    Object o = Type.devariant(this).getValue();
    if (o instanceof Number) {
      return ((Number) o).longValue();
    }
    return intValue();
  }

  /** The number of characters of text, items of a list, or keys of a dictionary or map; 1 otherwise. */
  public int getLength() {
    Object o = Type.devariant(this).getValue();
    if (o == null) {
      return 0;
    }
    if (o instanceof String) {
      return ((String) o).length();
    }
    if (o instanceof Object[]) {
      return ((Object[]) o).length;
    }
    if (o instanceof FieldAddressable) {
      return ((FieldAddressable) o).getFieldKeys().size();
    }
    return 1;
  }

  /** An estimate of the bytes the value takes in memory. */
  public long getMemoryWeight() {
    return weight(Type.devariant(this).getValue());
  }

  private static long weight(Object o) {
    if (o == null) {
      return 8;
    }
    if (o instanceof String) {
      return 40 + 2L * ((String) o).length();
    }
    if (o instanceof Value) {
      return 16 + weight(((Value<?>) o).getValue());
    }
    if (o instanceof Object[]) {
      long w = 16;
      for (Object item : (Object[]) o) {
        w += 8 + weight(item);
      }
      return w;
    }
    if (o instanceof FieldAddressable) {
      FieldAddressable f = (FieldAddressable) o;
      long w = 48;
      for (String key : f.getFieldKeys()) {
        w += weight(key) + weight(f.getValue(key));
      }
      return w;
    }
    return 16;
  }

  /** A 64-bit hash of the type and contents, as 16 hex digits. */
  public String get64BitHash() {
    byte[] bytes = (type.getTypeId() + ":" + format(type, value)).getBytes(StandardCharsets.UTF_8);
    long hash = 0xcbf29ce484222325L;
    for (byte b : bytes) {
      hash ^= b & 0xff;
      hash *= 0x100000001b3L;
    }
    return String.format("%016x", hash);
  }

  public Object toTypedValue() {
    return API.valueToTypedValue(this);
  }

  // ---- index paths ----

  public Value select(Value[] path, Session session) {
    return select(path, Type.NULL.nullValue(), session);
  }

  /** The value at the path, or the default where the path leads nowhere. */
  public Value select(Value[] path, Value defaultValue, Session session) {
    Value current = this;
    for (Value step : path) {
      current = child(Type.devariant(current), step, session);
      if (current == null) {
        return defaultValue;
      }
    }
    return current;
  }

  /** A copy with the value at the path set (added to a dictionary or map where the key is new). */
  public Value insert(Value[] path, Value newValue, Session session) {
    return setAt(this, path, 0, newValue, session);
  }

  public Value update(Session session, Value newValue, Value[] path) {
    return setAt(this, path, 0, newValue, session);
  }

  public Value update(Value[] path, Value newValue, Session session) {
    return setAt(this, path, 0, newValue, session);
  }

  /** A copy without the key or list item at the path. */
  public Value delete(Value[] path, Session session) {
    return deleteAt(this, path, 0, session);
  }

  private static Value child(Value<?> container, Value step, Session session) {
    Object storage = container.getValue();
    if (storage == null) {
      return null;
    }
    Object key = Type.devariant(step).getValue();
    if (storage instanceof FieldAddressable) {
      String k = key instanceof String ? (String) key : String.valueOf(key);
      return ((FieldAddressable) storage).getValue(k);
    }
    if (storage instanceof Object[] && container.getType().isListType()) {
      Object[] array = (Object[]) storage;
      if (key instanceof Number) {
        int index = ((Number) key).intValue();
        if (index < 1 || index > array.length) {
          return null;
        }
        return item(container.getType(), array[index - 1]);
      }
      // A key applied to a list selects that key from each item.
      Variant[] variants = new Variant[array.length];
      for (int i = 0; i < array.length; i++) {
        Value v = child(Type.devariant(item(container.getType(), array[i])), step, session);
        variants[i] = new Variant(v == null ? Type.NULL.nullValue() : v);
      }
      return Type.LIST_OF_VARIANT.valueOf(variants);
    }
    return null;
  }

  static Value item(Type<?> listType, Object storage) {
    Type<?> elementType = listType.typeOf();
    if (elementType == Type.VARIANT) {
      return storage == null ? Type.NULL.nullValue() : (Value) storage;
    }
    return new Value(elementType, storage);
  }

  private static Value setAt(Value container, Value[] path, int depth, Value newValue, Session session) {
    if (depth == path.length) {
      return newValue;
    }
    Value<?> c = Type.devariant(container);
    Object key = Type.devariant(path[depth]).getValue();
    Object storage = c.getValue();
    if (c.getType().isListType()) {
      Object[] array = storage == null ? (Object[]) Array.newInstance(c.getType().typeOf().getStorageClass(), 0) : (Object[]) storage;
      int index = ((Number) key).intValue();
      if (index < 1) {
        throw new IllegalArgumentException("Invalid index " + index);
      }
      Object[] copy = Arrays.copyOf(array, Math.max(array.length, index));
      Value current = index <= array.length ? item(c.getType(), array[index - 1]) : Type.NULL.nullValue();
      Value replaced = setAt(current, path, depth + 1, newValue, session);
      Type<?> elementType = c.getType().typeOf();
      copy[index - 1] = elementType == Type.VARIANT ? new Variant(replaced) : elementType.cast(replaced, session).getValue();
      return new Value(c.getType(), copy);
    }
    String k = key instanceof String ? (String) key : String.valueOf(key);
    if (storage instanceof Record) {
      Record r = (Record) storage;
      Value current = r.containsKey(k) ? r.getValue(k) : Type.NULL.nullValue();
      return new Value(c.getType(), r.with(k, setAt(current, path, depth + 1, newValue, session), session));
    }
    if (storage instanceof ImmutableDictionary) {
      ImmutableDictionary d = (ImmutableDictionary) storage;
      Value current = d.containsKey(k) ? d.get(k) : Type.NULL.nullValue();
      return new Value(c.getType(), d.set(k, setAt(current, path, depth + 1, newValue, session)));
    }
    Dictionary d = storage instanceof Dictionary ? (Dictionary) storage : new Dictionary();
    Value current = d.containsKey(k) ? d.get(k) : Type.NULL.nullValue();
    return new Value(storage instanceof Dictionary ? c.getType() : Type.DICTIONARY, d.set(k, setAt(current, path, depth + 1, newValue, session)));
  }

  private static Value deleteAt(Value container, Value[] path, int depth, Session session) {
    Value<?> c = Type.devariant(container);
    Object storage = c.getValue();
    if (storage == null || path.length == 0) {
      return container;
    }
    Object key = Type.devariant(path[depth]).getValue();
    boolean last = depth == path.length - 1;
    if (c.getType().isListType()) {
      Object[] array = (Object[]) storage;
      int index = ((Number) key).intValue();
      if (index < 1 || index > array.length) {
        return container;
      }
      if (last) {
        Object[] copy = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, copy, 0, index - 1);
        System.arraycopy(array, index, copy, index - 1, array.length - index);
        return new Value(c.getType(), copy);
      }
      return setAt(c, new Value[] {path[depth]}, 0, deleteAt(item(c.getType(), array[index - 1]), path, depth + 1, session), session);
    }
    String k = key instanceof String ? (String) key : String.valueOf(key);
    if (storage instanceof FieldAddressable) {
      FieldAddressable map = (FieldAddressable) storage;
      if (!map.containsKey(k)) {
        return container;
      }
      if (last) {
        if (storage instanceof Dictionary) {
          return new Value(c.getType(), ((Dictionary) storage).delete(k));
        }
        if (storage instanceof ImmutableDictionary) {
          return new Value(c.getType(), ((ImmutableDictionary) storage).delete(k));
        }
        return setAt(c, new Value[] {path[depth]}, 0, Type.NULL.nullValue(), session);
      }
      return setAt(c, new Value[] {path[depth]}, 0, deleteAt(map.getValue(k), path, depth + 1, session), session);
    }
    return container;
  }

  // ---- Java to Value ----

  public static Value valueOf(Object o) {
    return valueOf(null, o);
  }

  public static Value valueOf(Map<?, ?> map) {
    return valueOf(null, (Object) map);
  }

  public static Value valueOf(Object[] array) {
    return valueOf(null, (Object) array);
  }

  /**
   * Converts a Java object to a value: text, numbers, booleans, dates, ids, dictionaries, maps
   * (to Dictionary), collections and arrays (to lists), and values themselves.
   */
  public static Value valueOf(Session session, Object o) {
    if (o == null) {
      return Type.NULL.nullValue();
    }
    if (o instanceof Value) {
      return (Value) o;
    }
    if (o instanceof String) {
      return Type.STRING.valueOf((String) o);
    }
    if (o instanceof Character) {
      return Type.STRING.valueOf(o.toString());
    }
    if (o instanceof Boolean) {
      return Type.BOOLEAN.valueOf((Boolean) o ? 1 : 0);
    }
    if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
      return Type.INTEGER.valueOf(((Number) o).intValue());
    }
    if (o instanceof Long) {
      long l = (Long) o;
      return l == (int) l ? Type.INTEGER.valueOf((int) l) : Type.DOUBLE.valueOf((double) l);
    }
    if (o instanceof Number) {
      return Type.DOUBLE.valueOf(((Number) o).doubleValue());
    }
    if (o instanceof java.util.Date) {
      return Type.TIMESTAMP.valueOf(com.torneno.core.type.Cast.toKTimestamp(((java.util.Date) o).getTime()));
    }
    if (o instanceof Id) {
      return Type.ID_REFERENCE.valueOf((Id) o);
    }
    if (o instanceof Dictionary) {
      return Type.DICTIONARY.valueOf((Dictionary) o);
    }
    if (o instanceof ImmutableDictionary) {
      return Type.MAP.valueOf((ImmutableDictionary) o);
    }
    if (o instanceof Record) {
      return new Value(((Record) o).getType(), o);
    }
    if (o instanceof Type) {
      return Type.TYPE.valueOf((Type) o);
    }
    if (o instanceof Map) {
      return Type.DICTIONARY.valueOf(Dictionary.of((Map<String, ?>) o, session));
    }
    if (o instanceof Collection) {
      return listValueOf(session, ((Collection<?>) o).toArray());
    }
    if (o instanceof Object[]) {
      return listValueOf(session, (Object[]) o);
    }
    if (o.getClass().isArray()) {
      return listValueOf(session, Type.boxed(o));
    }
    throw new IllegalArgumentException("No value for a " + o.getClass().getName());
  }

  /** A list of the items' common type where they share one, otherwise a list of variants. */
  private static Value listValueOf(Session session, Object[] items) {
    Value[] values = new Value[items.length];
    Type<?> common = null;
    boolean same = items.length > 0;
    for (int i = 0; i < items.length; i++) {
      values[i] = Type.devariant(valueOf(session, items[i]));
      if (values[i].getType() == Type.NULL || (common != null && !common.equals(values[i].getType()))
          || values[i].getType().isListType()) {
        same = false;
      }
      common = values[i].getType();
    }
    if (same) {
      Type listType = common.listOf();
      Object[] array = (Object[]) Array.newInstance(common.getStorageClass(), items.length);
      for (int i = 0; i < items.length; i++) {
        array[i] = values[i].getValue();
      }
      return new Value(listType, array);
    }
    Variant[] variants = new Variant[items.length];
    for (int i = 0; i < items.length; i++) {
      variants[i] = new Variant(values[i]);
    }
    return Type.LIST_OF_VARIANT.valueOf(variants);
  }

  // ---- text ----

  static String format(Type<?> type, Object storage) {
    if (storage == null) {
      return "";
    }
    if (type == Type.BOOLEAN) {
      return ((Number) storage).intValue() == 0 ? "false" : "true";
    }
    if (storage instanceof Double) {
      double d = (Double) storage;
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
        return BigDecimal.valueOf(d).setScale(0, java.math.RoundingMode.UNNECESSARY).toPlainString();
      }
      return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
    if (storage instanceof Object[]) {
      Object[] array = (Object[]) storage;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < array.length; i++) {
        if (i > 0) {
          sb.append("; ");
        }
        sb.append(type.isListType() ? String.valueOf(item(type, array[i])) : String.valueOf(array[i]));
      }
      return sb.toString();
    }
    return String.valueOf(storage);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Value)) {
      return false;
    }
    Value<?> a = Type.devariant(this);
    Value<?> b = Type.devariant((Value<?>) o);
    return a.type.equals(b.type) && Objects.deepEquals(a.value, b.value);
  }

  @Override
  public int hashCode() {
    Value<?> a = Type.devariant(this);
    return 31 * a.type.hashCode() + Arrays.deepHashCode(new Object[] {a.value});
  }

  @Override
  public String toString() {
    return format(type, value);
  }
}
