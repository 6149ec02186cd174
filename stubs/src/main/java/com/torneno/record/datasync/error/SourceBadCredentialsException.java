// Stand-in for the platform: the host's record replication service.
package com.torneno.record.datasync.error;

/**
 * The source refused the credentials.
 */
public class SourceBadCredentialsException extends RecordDataSyncException {
  public SourceBadCredentialsException(Throwable cause) {
    super(cause);
  }
}
