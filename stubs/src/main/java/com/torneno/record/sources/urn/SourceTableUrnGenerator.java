// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.urn;

import com.torneno.record.sources.RecordSourceType;

/**
 * Names a source table: "urn:" source type, owner uuid and table name, joined by colons.
 */
public class SourceTableUrnGenerator {
    public String generate(RecordSourceType sourceType, String ownerUuid, String tableName) {
        return String.join(":", "urn", sourceType.name().toLowerCase(), ownerUuid, tableName);
    }
}
