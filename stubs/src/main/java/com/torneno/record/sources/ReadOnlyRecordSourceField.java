// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources;

/**
 * A field of a synced record type: its name in the source and its stored type (the type's
 * qualified name, as Type.getType(String) reads it).
 */
public class ReadOnlyRecordSourceField {
  private final String sourceFieldName;
  private final String type;

  public ReadOnlyRecordSourceField(String sourceFieldName, String type) {
    this.sourceFieldName = sourceFieldName;
    this.type = type;
  }

  public String getSourceFieldName() {
    return sourceFieldName;
  }

  public String getType() {
    return type;
  }
}
