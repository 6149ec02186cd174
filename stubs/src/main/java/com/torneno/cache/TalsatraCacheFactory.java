// Stand-in for the platform: the caches of the process, one per cache key.
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TalsatraCacheFactory {
  private static final TalsatraCacheFactory INSTANCE = new TalsatraCacheFactory();
  private final Map<String, Cache> caches = new ConcurrentHashMap<>();

  private TalsatraCacheFactory() {
  }

  public static TalsatraCacheFactory getInstance() {
    return INSTANCE;
  }

  public Cache getCache(CacheAttributes attributes) {
    return caches.computeIfAbsent(attributes.getCacheKey(), key -> new Cache(attributes.getMaxEntries()));
  }
}
