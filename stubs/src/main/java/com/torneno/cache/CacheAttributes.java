// Stand-in for the platform: how a named cache is set up (its name, key and size).
package com.torneno.cache;

public class CacheAttributes {
  private final String cacheName;
  private final String cacheKey;
  private final int maxEntries;
  private final boolean collectFullMetrics;

  CacheAttributes(String cacheName, String cacheKey, int maxEntries, boolean collectFullMetrics) {
    this.cacheName = cacheName;
    this.cacheKey = cacheKey;
    this.maxEntries = maxEntries;
    this.collectFullMetrics = collectFullMetrics;
  }

  public String getCacheName() {
    return cacheName;
  }

  public String getCacheKey() {
    return cacheKey;
  }

  public int getMaxEntries() {
    return maxEntries;
  }

  public boolean isCollectFullMetrics() {
    return collectFullMetrics;
  }
}
