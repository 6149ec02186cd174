// Stand-in for the platform: the description of a type (id, qualified name, fields of a record
// type in declared order, element type of a list type).
package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

public class Datatype {
  private final Long id;
  private final QName qualifiedName;
  private final NamedTypedValue[] instanceProperties;
  private final Long typeof;
  private Long list;

  public Datatype(Long id, QName qualifiedName, NamedTypedValue[] instanceProperties, Long typeof) {
    this.id = id;
    this.qualifiedName = qualifiedName;
    this.instanceProperties = instanceProperties == null ? new NamedTypedValue[0] : instanceProperties;
    this.typeof = typeof;
  }

  public Long getId() {
    return id;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }

  public String getName() {
    return qualifiedName.getLocalPart();
  }

  /** The fields of a record type, in declared order; empty for other types. */
  public NamedTypedValue[] getInstanceProperties() {
    return instanceProperties.clone();
  }

  /** For a list type, the id of its element type; otherwise null. */
  public Long getTypeof() {
    return typeof;
  }

  /** The id of the list type of this type, or null. */
  public Long getList() {
    return list;
  }

  public void setList(Long list) {
    this.list = list;
  }

  public boolean isListType() {
    return typeof != null;
  }

  public boolean isRecordType() {
    return instanceProperties.length > 0;
  }

  @Override
  public String toString() {
    return qualifiedName + "(" + id + ")";
  }
}
