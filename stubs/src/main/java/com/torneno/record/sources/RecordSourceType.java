// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources;

/**
 * The kind of source a record type's data comes from.
 */
public enum RecordSourceType {
    CONNECTED_SYSTEM
}
