// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Looks up record type definitions without the current user's access checks.
 */
public interface SupportedRecordTypeDefinitionServiceAdapter {
    Collection<Long> getReplicatedRecordTypeIdsBySourceUuidAsAdmin(String sourceUuid);

    List<? extends SupportsReadOnlyReplicatedRecordType> getByIdsAsAdmin(Set<Long> ids);
}
