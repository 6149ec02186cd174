// Stand-in for the platform: how a grid of records is sorted (field and direction).
package com.torneno.type.cdt.value;

public class SortInfo {
  private String field;
  private boolean ascending;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public boolean isAscending() {
    return ascending;
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }
}
