// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

import com.torneno.type.cdt.value.SortInfo;

/**
 * Reads the first rows of a source, for the record type designer's preview.
 */
public interface PreviewSourceDataReader {
  Batch readPreview(int limit);

  Batch readPreview(int startIndex, int batchSize, int limit, SortInfo sortInfoList, int previewGridLimit);

  int readPreviewTotalCount(int limit);
}
