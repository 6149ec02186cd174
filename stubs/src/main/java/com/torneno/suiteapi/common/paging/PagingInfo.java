// Stand-in for the platform: which page of a result to read (start index, batch size).
package com.torneno.suiteapi.common.paging;

public class PagingInfo {
  private final int startIndex;
  private final int batchSize;

  public PagingInfo(int startIndex, int batchSize) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }
}
