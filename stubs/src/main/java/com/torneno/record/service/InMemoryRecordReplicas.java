// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The replicated record types of the host, by id and by the source table they copy, and the
 * replica loads requested of them. The host defines no record types, so lookups come back empty
 * until one is added. The host keeps no replica tables, so a requested load is only logged.
 */
public class InMemoryRecordReplicas implements SupportedRecordTypeDefinitionServiceAdapter, ImmediateSyncService {
    private static final Logger LOG = LoggerFactory.getLogger(InMemoryRecordReplicas.class);

    private final Map<Long, SupportsReadOnlyReplicatedRecordType> recordTypes = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> recordTypeIdsBySource = new ConcurrentHashMap<>();

    public void add(long id, String sourceUuid, SupportsReadOnlyReplicatedRecordType recordType) {
        recordTypes.put(id, recordType);
        recordTypeIdsBySource.computeIfAbsent(sourceUuid, s -> ConcurrentHashMap.newKeySet()).add(id);
    }

    @Override
    public Collection<Long> getReplicatedRecordTypeIdsBySourceUuidAsAdmin(String sourceUuid) {
        return new ArrayList<>(recordTypeIdsBySource.getOrDefault(sourceUuid, Set.of()));
    }

    @Override
    public List<? extends SupportsReadOnlyReplicatedRecordType> getByIdsAsAdmin(Set<Long> ids) {
        List<SupportsReadOnlyReplicatedRecordType> found = new ArrayList<>();
        for (Long id : ids) {
            SupportsReadOnlyReplicatedRecordType recordType = recordTypes.get(id);
            if (recordType != null) {
                found.add(recordType);
            }
        }
        return found;
    }

    @Override
    public void loadUpdatesWithoutBatches(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        for (RecordDataLoadUpdate update : updates) {
            LOG.info("Replica load ({}) of {} rows of {}", context.getCause(), update.getRowIds().size(), update.getRecordType());
        }
    }
}
