// Stand-in for the platform: the host's record replication service.
package com.torneno.record.service;

/**
 * Which kind of writer changed the source a replica load follows.
 */
public enum ReplicaSourceWriteOrigin {
    CONNECTED_SYSTEM_SALESFORCE
}
