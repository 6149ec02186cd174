// Stand-in for the platform: how a named cache is set up (its key and size).
package com.torneno.cache;

public class CacheAttributes {
  private final String cacheKey;
  private final int maxEntries;

  CacheAttributes(String cacheKey, int maxEntries) {
    this.cacheKey = cacheKey;
    this.maxEntries = maxEntries;
  }

  public String getCacheKey() {
    return cacheKey;
  }

  public int getMaxEntries() {
    return maxEntries;
  }
}
