// Stand-in for the platform: builds CacheAttributes.
package com.torneno.cache;

public class CacheAttributesBuilder {
  private String cacheName;
  private String cacheKey;
  private int maxEntries = 1000;
  private boolean collectFullMetrics;

  public CacheAttributesBuilder setCacheName(String cacheName) {
    this.cacheName = cacheName;
    return this;
  }

  public CacheAttributesBuilder setCacheKey(String cacheKey) {
    this.cacheKey = cacheKey;
    return this;
  }

  public CacheAttributesBuilder setMaxEntries(int maxEntries) {
    this.maxEntries = maxEntries;
    return this;
  }

  public CacheAttributesBuilder setCollectFullMetrics(boolean collectFullMetrics) {
    this.collectFullMetrics = collectFullMetrics;
    return this;
  }

  public CacheAttributes createCacheAttributes() {
    return new CacheAttributes(cacheName, cacheKey, maxEntries, collectFullMetrics);
  }
}
