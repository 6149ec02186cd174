// Stand-in for the platform: the host's record replication service.
package com.torneno.record.datasync.error;

/**
 * Turns a source's own exceptions into the sync's exception kinds.
 */
public interface SourceExceptionTranslator {
  RecordDataSyncException translateSourceException(Exception exception);
}
