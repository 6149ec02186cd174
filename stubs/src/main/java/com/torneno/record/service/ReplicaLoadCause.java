// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

/**
 * Why a replica load runs.
 */
public enum ReplicaLoadCause {
    SOURCE_WRITE
}
