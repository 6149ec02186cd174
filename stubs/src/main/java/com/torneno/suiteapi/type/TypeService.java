// Stand-in for the platform: the type service, an in-memory registry of datatypes by id and by
// qualified name.
package com.torneno.suiteapi.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class TypeService implements com.torneno.type.ExtendedDataTypeProvider {
  private static final Map<Long, Datatype> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Datatype> BY_QNAME = new ConcurrentHashMap<>();

  /** Registers a datatype; a second registration under the same id replaces the first. */
  public static Datatype register(Datatype datatype) {
    BY_ID.put(datatype.getId(), datatype);
    BY_QNAME.put(datatype.getQualifiedName(), datatype);
    return datatype;
  }

  public static Datatype find(Long id) {
    return id == null ? null : BY_ID.get(id);
  }

  public static Datatype find(QName qualifiedName) {
    return qualifiedName == null ? null : BY_QNAME.get(qualifiedName);
  }

  @Override
  public Datatype getType(Long id) throws InvalidTypeException {
    Datatype datatype = find(id);
    if (datatype == null) {
      throw new InvalidTypeException("No type with id " + id);
    }
    return datatype;
  }
}
