// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

/**
 * Where a sequential read stands between two batches.
 */
public interface Cursor {
}
