// Stand-in for the platform: builds CacheAttributes.
package com.torneno.cache;

public class CacheAttributesBuilder {
  private String cacheKey;
  private int maxEntries = 1000;

  /** The name and the full metrics are not kept: no cache of this host reports either. */
  public CacheAttributesBuilder setCacheName(String cacheName) {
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
    return this;
  }

  public CacheAttributes createCacheAttributes() {
    return new CacheAttributes(cacheKey, maxEntries);
  }
}
