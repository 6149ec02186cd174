// Stand-in for the platform: which children of a folder a listing returns (a type mask) and how
// many at most.
package com.torneno.suiteapi.content;

public class ContentFilter {
  private final int typeMask;
  private final int maxResults;

  public ContentFilter(int typeMask, int maxResults) {
    this.typeMask = typeMask;
    this.maxResults = maxResults;
  }

  public int getTypeMask() {
    return typeMask;
  }

  public int getMaxResults() {
    return maxResults;
  }
}
