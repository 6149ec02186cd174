// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.recordloaders;

/**
 * Starts a new replica load context.
 */
public class ReplicaLoadContextBuilderFactory {
    public ReplicaLoadContext.Builder create() {
        return new ReplicaLoadContext.Builder();
    }
}
