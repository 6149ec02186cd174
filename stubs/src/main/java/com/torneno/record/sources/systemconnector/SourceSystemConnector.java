// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.LogicalExpression;

import java.util.List;

/**
 * What the record type designer asks a source system: its tables, a table's fields, its row count.
 */
public interface SourceSystemConnector<T, F> {
  List<T> getTables();

  List<F> getFields(String tableName);

  int getNumRows(String tableName);

  int getNumRows(String tableName, LogicalExpression<?> filter);
}
