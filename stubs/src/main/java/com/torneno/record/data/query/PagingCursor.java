// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.query;

/**
 * Pages by a sort: the next page starts after the last sort value seen (none on the first page).
 */
public class PagingCursor<S> implements Cursor {
  private final S sort;
  private final Object lastSeenSortValue;

  public PagingCursor(S sort) {
    this(sort, null);
  }

  public PagingCursor(S sort, Object lastSeenSortValue) {
    this.sort = sort;
    this.lastSeenSortValue = lastSeenSortValue;
  }

  public S getSort() {
    return sort;
  }

  public Object getLastSeenSortValue() {
    return lastSeenSortValue;
  }

  /** A sort on one field, ascending or descending. */
  public static class SingleFieldSort {
    private final String fieldName;
    private final boolean ascending;

    public SingleFieldSort(String fieldName, boolean ascending) {
      this.fieldName = fieldName;
      this.ascending = ascending;
    }

    public String getFieldName() {
      return fieldName;
    }

    public boolean isAscending() {
      return ascending;
    }
  }
}
