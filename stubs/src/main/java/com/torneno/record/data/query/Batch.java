// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

import java.util.List;
import java.util.Map;

/**
 * Rows read from a source, each a map of source field name to value.
 */
public class Batch {
  private final List<Map<String, Object>> rows;

  public Batch(List<Map<String, Object>> rows) {
    this.rows = rows;
  }

  public List<Map<String, Object>> getRows() {
    return rows;
  }
}
