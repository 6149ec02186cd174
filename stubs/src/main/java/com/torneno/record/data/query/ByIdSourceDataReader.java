// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

import java.util.Set;

/**
 * Reads the rows of a source with the given record ids.
 */
public interface ByIdSourceDataReader {
  Batch readAllColumns(Set<Object> rowIds);
}
