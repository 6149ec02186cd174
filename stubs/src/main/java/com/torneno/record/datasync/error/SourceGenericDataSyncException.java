// Stand-in for the platform: the host's record replication service.
package com.torneno.record.datasync.error;

/**
 * Any other failure of the source.
 */
public class SourceGenericDataSyncException extends RecordDataSyncException {
  public SourceGenericDataSyncException(Throwable cause) {
    super(cause);
  }
}
