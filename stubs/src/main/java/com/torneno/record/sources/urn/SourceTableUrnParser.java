// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.urn;

import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;

/**
 * Reads the URN SourceTableUrnGenerator writes ("urn:" source kind ":" system key ":" table) from
 * a record source.
 */
public class SourceTableUrnParser {
  public SourceTableUrn parse(ReadOnlyRecordSource recordSource) {
    String urn = recordSource.getSourceUuid();
    String[] parts = urn == null ? new String[0] : urn.split(":", 4);
    if (parts.length != 4 || !"urn".equals(parts[0]) || parts[2].isEmpty() || parts[3].isEmpty()) {
      throw new IllegalArgumentException("Not a source table URN: " + urn);
    }
    return new SourceTableUrn(RecordSourceType.valueOf(parts[1].toUpperCase()), parts[2], parts[3]);
  }
}
