// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

import com.torneno.record.datasync.error.SourceExceptionTranslator;

/**
 * Reads a whole source batch by batch, for a sync.
 */
public interface SequentialSourceDataReader<C extends Cursor> {
  C getInitialCursor();

  BatchWithCursor<C> readNext(C cursor, int limit);

  BatchWithCursor<C> readNext(C cursor, int limit, int previewGridLimit);

  SourceExceptionTranslator getSourceExceptionTranslator();
}
