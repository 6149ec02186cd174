// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;

import java.util.List;

/**
 * Loads changed source rows into their record replicas.
 */
public interface RecordUpdateService {
    void loadUpdatesWithoutBatches(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context);
}
