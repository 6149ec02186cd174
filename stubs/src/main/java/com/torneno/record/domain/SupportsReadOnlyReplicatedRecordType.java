// Stand-in for the platform: the host's record replication service.
package com.torneno.record.domain;

import com.torneno.record.sources.ReadOnlyRecordSource;

/**
 * A record type whose data is a read-only replica of a source.
 */
public interface SupportsReadOnlyReplicatedRecordType {
    String getUuid();

    boolean getIsReplicaEnabled();

    ReadOnlyRecordSource getSourceConfiguration();
}
