// Stand-in for the platform: the types of the value model. Each type has an id, a qualified name
// and the Java class its values are stored as; list types store arrays of their element's storage
// class; record types (registered by qualified name, fields in declared order) store Records.
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TalsatraTypeLong;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class Type<T> implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final com.fasterxml.jackson.databind.ObjectMapper JSON = new com.fasterxml.jackson.databind.ObjectMapper();

  public static final String SYSTEM_NAMESPACE = "http://www.talsatra.com/ae/types/2009";

  private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT_ID = new AtomicLong(1000);

  private enum Kind { SCALAR, LIST, RECORD, NULL }

  public static final Type<Integer> INTEGER = system(TalsatraTypeLong.INTEGER, "integer", Integer.class);
  public static final Type<Double> DOUBLE = system(TalsatraTypeLong.DOUBLE, "double", Double.class);
  public static final Type<String> STRING = system(TalsatraTypeLong.STRING, "string", String.class);
  /** Booleans are stored as Integer 1 (true) and 0 (false). */
  public static final Type<Integer> BOOLEAN = system(TalsatraTypeLong.BOOLEAN, "boolean", Integer.class);
  /** Days since 1970-01-01. */
  public static final Type<Integer> DATE = system(TalsatraTypeLong.DATE, "date", Integer.class);
  /** Milliseconds since midnight. */
  public static final Type<Integer> TIME = system(TalsatraTypeLong.TIME, "time", Integer.class);
  /** Days since 1970-01-01T00:00Z (see core.type.Cast). */
  public static final Type<Double> TIMESTAMP = system(TalsatraTypeLong.TIMESTAMP, "timestamp", Double.class);
  public static final Type<Integer> DOCUMENT = system(TalsatraTypeLong.DOCUMENT, "document", Integer.class);
  public static final Type<Integer> FOLDER = system(TalsatraTypeLong.FOLDER, "folder", Integer.class);
  public static final Type<String> USERNAME = system(TalsatraTypeLong.USERNAME, "username", String.class);
  public static final Type<Integer> GROUP = system(TalsatraTypeLong.GROUP, "group", Integer.class);
  public static final Type<Variant> VARIANT = system(TalsatraTypeLong.VARIANT, "variant", Variant.class);
  public static final Type<Type> TYPE = system(TalsatraTypeLong.TYPE, "type", Type.class);
  public static final Type NULL = new Type<Object>(TalsatraTypeLong.NULL, new QName(SYSTEM_NAMESPACE, "null"), Object.class, Kind.NULL, null, null, null).register();
  public static final Type<String> EXPRESSION = system(TalsatraTypeLong.EXPRESSION, "expression", String.class);
  public static final Type<Id> ID_REFERENCE = system(TalsatraTypeLong.ID_REFERENCE, "idReference", Id.class);
  public static final Type<Object> PARSE_TREE = system(TalsatraTypeLong.PARSE_TREE, "parseTree", Object.class);
  public static final Type<Dictionary> DICTIONARY = system(TalsatraTypeLong.DICTIONARY, "dictionary", Dictionary.class);
  public static final Type<ImmutableDictionary> MAP = system(TalsatraTypeLong.MAP, "map", ImmutableDictionary.class);
  public static final Type<String> ENCRYPTED_TEXT = system(TalsatraTypeLong.ENCRYPTED_TEXT, "encryptedText", String.class);
  public static final Type<Integer> CONNECTED_SYSTEM = system(TalsatraTypeLong.CONNECTED_SYSTEM, "connectedSystem", Integer.class);
  public static final Type<Integer> OUTBOUND_INTEGRATION = system(TalsatraTypeLong.OUTBOUND_INTEGRATION, "outboundIntegration", Integer.class);

  public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf();
  public static final Type<Double[]> LIST_OF_DOUBLE = DOUBLE.listOf();
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
  public static final Type<Integer[]> LIST_OF_BOOLEAN = BOOLEAN.listOf();
  public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf();
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = DICTIONARY.listOf();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();
  public static final Type<Integer[]> LIST_OF_DOCUMENT = DOCUMENT.listOf();

  /** The platform's record types, registered with the system types. */
  private static final String[] RECORD_TYPES = {"DiagnosticConstants", "IntegrationErrorConstants", "HttpHeaderConstants",
      "NameValueConstants", "HttpResponseConstants", "HttpFormPartConstants", "HttpFormPartInputConstants",
      "OutboundIntegrationAuthBasicConstants", "OutboundIntegrationTestResultConstants", "HttpDiagnosticInfoConstants"};

  static {
    try {
      for (String name : RECORD_TYPES) {
        Class.forName("com.torneno.core.expr.portable.cdt." + name, true, Type.class.getClassLoader());
      }
      Class.forName("com.torneno.type.system.LabelValue", true, Type.class.getClassLoader());
      for (String name : new String[] {"ConnectedSystemDefinition", "RuleDefinition", "IntegrationOutput",
          "OutboundIntegrationDefinition"}) {
        Class.forName("com.torneno.type.cdt." + name, true, Type.class.getClassLoader());
      }
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final Long typeId;
  private final QName qualifiedName;
  private final Class<?> storageClass;
  private final Kind kind;
  private final Type<?> elementType;
  private final String[] fieldNames;
  private final Type<?>[] fieldTypes;
  private transient volatile Type<?> listType;

  private Type(Long typeId, QName qualifiedName, Class<?> storageClass, Kind kind, Type<?> elementType,
      String[] fieldNames, Type<?>[] fieldTypes) {
    this.typeId = typeId;
    this.qualifiedName = qualifiedName;
    this.storageClass = storageClass;
    this.kind = kind;
    this.elementType = elementType;
    this.fieldNames = fieldNames;
    this.fieldTypes = fieldTypes;
  }

  private static <T> Type<T> system(Long id, String name, Class<T> storageClass) {
    return new Type<T>(id, new QName(SYSTEM_NAMESPACE, name), storageClass, Kind.SCALAR, null, null, null).register();
  }

  private Type<T> register() {
    BY_ID.put(typeId, this);
    BY_QNAME.put(qualifiedName, this);
    TypeService.register(toDatatype());
    return this;
  }

  private Datatype toDatatype() {
    NamedTypedValue[] properties = null;
    if (kind == Kind.RECORD) {
      properties = new NamedTypedValue[fieldNames.length];
      for (int i = 0; i < fieldNames.length; i++) {
        properties[i] = new NamedTypedValue(fieldNames[i], fieldTypes[i].getTypeId());
      }
    }
    return new Datatype(typeId, qualifiedName, properties, elementType == null ? null : elementType.getTypeId());
  }

  /**
   * Registers a record type under its qualified name with its fields in declared order (the stand-in
   * for the platform's data type designer). Registering the same name again returns the type
   * already registered.
   */
  public static Type<Record> registerRecordType(QName qualifiedName, String[] fieldNames, Type<?>[] fieldTypes) {
    Type<?> existing = BY_QNAME.get(qualifiedName);
    if (existing != null) {
      return (Type<Record>) existing;
    }
    synchronized (BY_QNAME) {
      existing = BY_QNAME.get(qualifiedName);
      if (existing != null) {
        return (Type<Record>) existing;
      }
      return new Type<Record>(NEXT_ID.incrementAndGet(), qualifiedName, Record.class, Kind.RECORD, null,
          fieldNames.clone(), fieldTypes.clone()).register();
    }
  }

  /** A new type id: the one source of ids for the types made here and the plug-ins' datatypes. */
  public static long nextId() {
    return NEXT_ID.incrementAndGet();
  }

  /** By qualified name; Name?list is the list type of Name. */
  public static <T> Type<T> getType(QName qualifiedName) {
    Type<?> type = BY_QNAME.get(qualifiedName);
    if (type == null && qualifiedName.getLocalPart().endsWith("?list")) {
      String base = qualifiedName.getLocalPart().substring(0, qualifiedName.getLocalPart().length() - "?list".length());
      return getType(new QName(qualifiedName.getNamespaceURI(), base)).listOf();
    }
    if (type == null) {
      throw new IllegalArgumentException("No type named " + qualifiedName);
    }
    return (Type<T>) type;
  }

  /**
   * By name: a qualified name ({namespace}local), a system type's local name (any case), or a type
   * id.
   */
  public static <T> Type<T> getType(String name) {
    Type<?> type = name.startsWith("{") ? getType(QName.valueOf(name)) : null;
    if (type == null) {
      for (Type<?> t : BY_QNAME.values()) {
        if (SYSTEM_NAMESPACE.equals(t.qualifiedName.getNamespaceURI()) && t.qualifiedName.getLocalPart().equalsIgnoreCase(name)) {
          type = t;
        }
      }
    }
    if (type == null && name.matches("-?\\d+")) {
      type = BY_ID.get(Long.valueOf(name));
    }
    if (type == null) {
      throw new IllegalArgumentException("No type named " + name);
    }
    return (Type<T>) type;
  }

  public static <T> Type<T> getType(Long typeId) {
    Type<?> type = typeId == null ? null : BY_ID.get(typeId);
    if (type == null) {
      throw new IllegalArgumentException("No type with id " + typeId);
    }
    return (Type<T>) type;
  }

  public static <T> Type<T> getType(long typeId) {
    return getType(Long.valueOf(typeId));
  }

  /** The list type whose elements are of this type. */
  public <L> Type<L> listOf() {
    if (kind == Kind.LIST) {
      return (Type<L>) VARIANT.listOf();
    }
    Type<?> list = listType;
    if (list == null) {
      synchronized (this) {
        list = listType;
        if (list == null) {
          Class<?> arrayClass = Array.newInstance(storageClass, 0).getClass();
          list = new Type<L>(NEXT_ID.incrementAndGet(), new QName(qualifiedName.getNamespaceURI(), qualifiedName.getLocalPart() + "?list"),
              arrayClass, Kind.LIST, this, null, null).register();
          listType = list;
        }
      }
    }
    return (Type<L>) list;
  }

  public Long getTypeId() {
    return typeId;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }

  public String getTypeName() {
    return kind == Kind.LIST ? "List of " + elementType.getTypeName() : qualifiedName.getLocalPart();
  }

  public com.torneno.core.type.PortableDatatype getDatatype() {
    return new com.torneno.core.type.PortableDatatype(this);
  }

  public Class<?> getStorageClass() {
    return storageClass;
  }

  public boolean isListType() {
    return kind == Kind.LIST;
  }

  public boolean isRecordType() {
    return kind == Kind.RECORD;
  }

  public boolean isVariant() {
    return this == VARIANT;
  }

  public boolean isType(Type<?> other) {
    return this.equals(other);
  }

  public static boolean isOneOf(Type<?> type, Type<?>... types) {
    for (Type<?> t : types) {
      if (type.equals(t)) {
        return true;
      }
    }
    return false;
  }

  /** For a list type, the type of its elements; otherwise null. */
  public <E> Type<E> typeOf() {
    return (Type<E>) elementType;
  }

  /** For a record type, its field names in declared order. */
  public String[] getFieldNames() {
    return fieldNames == null ? new String[0] : fieldNames.clone();
  }

  /** For a record type, the type of its field of that name, or null. */
  public Type<?> getFieldType(String fieldName) {
    int i = fieldIndex(fieldName);
    return i < 0 ? null : fieldTypes[i];
  }

  /** For a record type, the type of its field at that index. */
  public Type<?> getFieldType(int index) {
    return fieldTypes[index];
  }

  public int fieldIndex(String fieldName) {
    if (fieldNames != null) {
      for (int i = 0; i < fieldNames.length; i++) {
        if (fieldNames[i].equals(fieldName)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * A value of this type. The object is this type's stored form, or a Java form of it: a boolean
   * for Boolean, any number for numeric types, a collection or array for a list type, a Map for a
   * dictionary or map, a Value (cast to this type).
   */
  public Value<T> valueOf(Object value) {
    if (value == null || storageClass.isInstance(value) && !(value instanceof Value && this != VARIANT)) {
      return new Value<T>(this, (T) value);
    }
    if (value instanceof Value) {
      return cast((Value<?>) value, (Session) null);
    }
    if (kind == Kind.LIST && (value instanceof java.util.Collection || value.getClass().isArray())) {
      Object[] items = value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : boxed(value);
      Object[] array = (Object[]) Array.newInstance(elementType.storageClass, items.length);
      for (int i = 0; i < items.length; i++) {
        array[i] = elementType.valueOf(items[i]).getValue();
      }
      return new Value<T>(this, (T) array);
    }
    if (this == VARIANT) {
      return new Value<T>(this, (T) new Variant(Value.valueOf(value)));
    }
    return cast(Value.valueOf(value), (Session) null);
  }

  static Object[] boxed(Object array) {
    Object[] items = new Object[Array.getLength(array)];
    for (int i = 0; i < items.length; i++) {
      items[i] = Array.get(array, i);
    }
    return items;
  }

  /** True where the stored form given is null (a value of this type that is null). */
  public boolean isNull(Object storage) {
    return storage == null || storage instanceof Value && Value.isNull((Value<?>) storage);
  }

  public static boolean isType(Type<?> type, Type<?> other) {
    return type != null && type.equals(other);
  }

  /**
   * Parses JSON (objects to dictionaries, arrays to lists, text, numbers, booleans, null), casts it
   * to this type, and answers it as a Variant.
   */
  public Value<?> fromJson(String json) {
    try {
      Object parsed = JSON.readValue(json, Object.class);
      return new Variant(cast(Value.valueOf(parsed), (Session) null));
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Not valid JSON: " + e.getMessage(), e);
    }
  }

  public Value<T> nullValue() {
    return new Value<T>(this, null);
  }

  public Value<T> nullOf() {
    return nullValue();
  }

  public Value<T> getNull() {
    return nullValue();
  }

  public static Value<Integer> getBooleanValue(boolean b) {
    return BOOLEAN.valueOf(b ? 1 : 0);
  }

  public T castStorage(Value<?> value, Session session) {
    return cast(value, session).getValue();
  }

  public T castStorage(Value<?> value, TalsatraScriptContext context) {
    return castStorage(value, context == null ? null : context.getSession());
  }

  public Value<T> cast(Value<?> value, TalsatraScriptContext context) {
    return cast(value, context == null ? null : context.getSession());
  }

  /** Converts a value to this type; throws TypeCastException where no conversion exists. */
  public Value<T> cast(Value<?> value, Session session) {
    if (value == null) {
      return nullValue();
    }
    if (this == VARIANT) {
      if (value.getType() == VARIANT) {
        return (Value<T>) value;
      }
      return (Value<T>) VARIANT.valueOf(value instanceof Variant ? (Variant) value : new Variant(value));
    }
    Value<?> v = devariant(value);
    if (v.getType().equals(this)) {
      return (Value<T>) (v instanceof Variant ? new Value<T>(this, (T) v.getValue()) : v);
    }
    Object storage = v.getValue();
    if (storage == null) {
      return nullValue();
    }
    return new Value<T>(this, (T) castStorageObject(v.getType(), storage, session));
  }

  /** The value an Any Type value holds, unwrapped to the innermost; null as the Null type's. */
  public static Value<?> devariant(Value<?> value) {
    Value<?> v = value;
    while (v.getType() == VARIANT && v.getValue() != null) {
      v = (Value<?>) v.getValue();
    }
    if (v.getType() == VARIANT) {
      return NULL.nullValue();
    }
    return v;
  }

  private Object castStorageObject(Type<?> from, Object storage, Session session) {
    if (kind == Kind.LIST) {
      return castToList(from, storage, session);
    }
    if (from.kind == Kind.LIST) {
      Object[] array = (Object[]) storage;
      if (array.length == 1) {
        return castStorageObject(from.elementType, array[0], session);
      }
      throw castException(from);
    }
    if (kind == Kind.RECORD) {
      return castToRecord(from, storage, session);
    }
    if (this == STRING || this == EXPRESSION || this == ENCRYPTED_TEXT || this == USERNAME) {
      if (from == STRING || from == EXPRESSION || from == ENCRYPTED_TEXT || from == USERNAME) {
        return storage;
      }
      if (this == STRING) {
        return Value.format(from, storage);
      }
      throw castException(from);
    }
    if (this == INTEGER || this == DOCUMENT || this == FOLDER || this == CONNECTED_SYSTEM || this == GROUP
        || this == OUTBOUND_INTEGRATION) {
      if (storage instanceof Number) {
        if (from == DOUBLE) {
          return (int) Math.round((Double) storage);
        }
        return ((Number) storage).intValue();
      }
      if (storage instanceof String) {
        String s = ((String) storage).trim();
        if (s.isEmpty()) {
          return null;
        }
        try {
          return new BigDecimal(s).setScale(0, java.math.RoundingMode.HALF_UP).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
          throw castException(from);
        }
      }
      throw castException(from);
    }
    if (this == DOUBLE) {
      if (storage instanceof Number) {
        return ((Number) storage).doubleValue();
      }
      if (storage instanceof String) {
        String s = ((String) storage).trim();
        if (s.isEmpty()) {
          return null;
        }
        try {
          return Double.valueOf(s);
        } catch (NumberFormatException e) {
          throw castException(from);
        }
      }
      throw castException(from);
    }
    if (this == BOOLEAN) {
      if (storage instanceof Number) {
        return ((Number) storage).doubleValue() == 0 ? 0 : 1;
      }
      if (storage instanceof String) {
        String s = ((String) storage).trim();
        if (s.isEmpty()) {
          return null;
        }
        if ("true".equalsIgnoreCase(s)) {
          return 1;
        }
        if ("false".equalsIgnoreCase(s)) {
          return 0;
        }
      }
      throw castException(from);
    }
    if (this == DICTIONARY) {
      if (storage instanceof Dictionary) {
        return storage;
      }
      if (storage instanceof ImmutableDictionary) {
        return new Dictionary(((ImmutableDictionary) storage).getKeys(), ((ImmutableDictionary) storage).getValues());
      }
      if (storage instanceof Record) {
        Record r = (Record) storage;
        return new Dictionary(r.getType().getFieldNames(), r.getValues());
      }
      throw castException(from);
    }
    if (this == MAP) {
      if (storage instanceof ImmutableDictionary) {
        return storage;
      }
      if (storage instanceof Dictionary) {
        return new ImmutableDictionary(((Dictionary) storage).getKeys(), ((Dictionary) storage).getValues());
      }
      if (storage instanceof Record) {
        Record r = (Record) storage;
        return new ImmutableDictionary(r.getType().getFieldNames(), r.getValues());
      }
      throw castException(from);
    }
    if (this == TIMESTAMP) {
      if (storage instanceof Number) {
        return ((Number) storage).doubleValue();
      }
      if (storage instanceof java.util.Date) {
        return com.torneno.core.type.Cast.toKTimestamp(((java.util.Date) storage).getTime());
      }
      throw castException(from);
    }
    if (storageClass.isInstance(storage)) {
      return storage;
    }
    throw castException(from);
  }

  private Object castToList(Type<?> from, Object storage, Session session) {
    Object[] source;
    Type<?> sourceElementType;
    if (from.kind == Kind.LIST) {
      source = (Object[]) storage;
      sourceElementType = from.elementType;
    } else {
      source = new Object[] {storage};
      sourceElementType = from;
    }
    Object[] target = (Object[]) Array.newInstance(elementType.storageClass, source.length);
    for (int i = 0; i < source.length; i++) {
      Value<?> item = source[i] instanceof Value && sourceElementType == VARIANT ? (Value<?>) source[i]
          : new Value(sourceElementType, source[i]);
      target[i] = elementType.cast(item, session).getValue();
    }
    return target;
  }

  private Object castToRecord(Type<?> from, Object storage, Session session) {
    Object[] fieldValues = new Object[fieldNames.length];
    if (storage instanceof Record && ((Record) storage).getType().equals(this)) {
      return storage;
    }
    if (storage instanceof com.torneno.core.data.FieldAddressable) {
      com.torneno.core.data.FieldAddressable map = (com.torneno.core.data.FieldAddressable) storage;
      for (int i = 0; i < fieldNames.length; i++) {
        Value<?> fieldValue = map.getValue(fieldNames[i]);
        fieldValues[i] = fieldValue == null ? null : fieldTypes[i].cast(fieldValue, session).getValue();
      }
      return new Record(this, fieldValues);
    }
    throw castException(from);
  }

  private TypeCastException castException(Type<?> from) {
    return new TypeCastException(from, this);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && Objects.equals(typeId, ((Type<?>) o).typeId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(typeId);
  }

  @Override
  public String toString() {
    return getTypeName();
  }

  private Object readResolve() throws ObjectStreamException {
    Type<?> registered = BY_ID.get(typeId);
    return registered == null ? this : registered;
  }

}
