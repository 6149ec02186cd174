// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

import java.util.List;
import java.util.Map;

/**
 * A batch of a sequential read, with the cursor that reads the next one.
 */
public class BatchWithCursor<C extends Cursor> extends Batch {
  private final boolean moreDataAvailable;
  private final C cursor;

  public BatchWithCursor(List<Map<String, Object>> rows, boolean moreDataAvailable, C cursor) {
    super(rows);
    this.moreDataAvailable = moreDataAvailable;
    this.cursor = cursor;
  }

  public boolean isMoreDataAvailable() {
    return moreDataAvailable;
  }

  public C getCursor() {
    return cursor;
  }
}
