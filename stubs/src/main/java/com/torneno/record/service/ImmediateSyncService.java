// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

/**
 * Loads changed source rows into their record replicas at once, outside the scheduled syncs.
 */
public interface ImmediateSyncService extends RecordUpdateService {
}
