// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.urn;

import com.torneno.record.sources.RecordSourceType;

/**
 * A source table's name: the source kind, the key of its system (a connected system's uuid) and
 * the table.
 */
public class SourceTableUrn {
  private final RecordSourceType sourceType;
  private final String sourceSystemKey;
  private final String tableName;

  public SourceTableUrn(RecordSourceType sourceType, String sourceSystemKey, String tableName) {
    this.sourceType = sourceType;
    this.sourceSystemKey = sourceSystemKey;
    this.tableName = tableName;
  }

  public RecordSourceType getSourceType() {
    return sourceType;
  }

  public String getSourceSystemKey() {
    return sourceSystemKey;
  }

  public String getTableName() {
    return tableName;
  }
}
