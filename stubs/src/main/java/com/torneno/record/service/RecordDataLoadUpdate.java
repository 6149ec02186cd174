// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Set;

/**
 * The source rows of one replicated record type to load again.
 */
public final class RecordDataLoadUpdate {
    private final SupportsReadOnlyReplicatedRecordType recordType;
    private final Set<?> rowIds;

    public RecordDataLoadUpdate(SupportsReadOnlyReplicatedRecordType recordType, Set<?> rowIds) {
        this.recordType = recordType;
        this.rowIds = rowIds;
    }

    public SupportsReadOnlyReplicatedRecordType getRecordType() {
        return recordType;
    }

    public Set<?> getRowIds() {
        return rowIds;
    }
}
