// Stand-in for the platform: the host's record replication service.
package com.torneno.record.datasync.error;

/**
 * The source did not answer.
 */
public class SourceNoResponseException extends RecordDataSyncException {
  public SourceNoResponseException(Throwable cause) {
    super(cause);
  }
}
