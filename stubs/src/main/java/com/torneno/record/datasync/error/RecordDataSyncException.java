// Stand-in for the platform: the host's record replication service.
package com.torneno.record.datasync.error;

/**
 * A failure of a record sync, in the kind the sync reports to the designer.
 */
public class RecordDataSyncException extends RuntimeException {
  public RecordDataSyncException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
