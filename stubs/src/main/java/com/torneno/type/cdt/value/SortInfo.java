// Stand-in for the platform: the host's type system (the sort of a query or a grid).
package com.torneno.type.cdt.value;

/**
 * Sorts by one field, ascending or descending.
 */
public class SortInfo {
  private final String field;
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }
}
