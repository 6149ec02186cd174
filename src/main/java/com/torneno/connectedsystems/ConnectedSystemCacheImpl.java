/*
 * Keeps connected system data in one named platform cache, held in a static field, so every
 * instance of this class reads and writes the same entries. Each record is stored under both its
 * uuid and its id, which lets callers look it up by either key and lets remove drop both.
 */
package com.torneno.connectedsystems;

import com.torneno.cache.TalsatraCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.cache.CacheAttributes;
import com.torneno.cache.CacheAttributesBuilder;
import com.torneno.connectedsystems.contracts.ConnectedSystemCache;
import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Optional;

public class ConnectedSystemCacheImpl implements ConnectedSystemCache {
  static final String CACHE_NAME = "connectedSystemCache";
  /**
   * The cache is capped at 200 entries, and since put stores each record twice, each record takes
   * two of those entries.
   */
  private static final CacheAttributes CACHE_ATTRIBUTES = new CacheAttributesBuilder().setCacheName(CACHE_NAME)
          .setCacheKey(CACHE_NAME)
          .setMaxEntries(200)
          .setCollectFullMetrics(false)
          .createCacheAttributes();
  private static final Cache CACHE = TalsatraCacheFactory.getInstance().getCache(CACHE_ATTRIBUTES);

  @Override
  public Optional<ConnectedSystemData> get(Object key) {
    Object value = CACHE.get(key);
    // A cached value is cast to ConnectedSystemData; an absent key gives an empty Optional.
    return value != null ? Optional.of((ConnectedSystemData) value) : Optional.empty();
  }

  @Override
  public void put(ConnectedSystemData connectedSystemData) {
    if (connectedSystemData != null) {
      CACHE.fastPut(connectedSystemData.getUuid(), connectedSystemData);
      CACHE.fastPut(connectedSystemData.getId(), connectedSystemData);
    }
  }

  @Override
  public void remove(Object key) {
    // Looks the record up first so that both its uuid and id keys are removed, whichever one was
    // passed; an unknown key changes nothing.
    Optional<ConnectedSystemData> connectedSystemData = get(key);
    connectedSystemData.ifPresent(data -> {
      CACHE.remove(data.getUuid());
      CACHE.remove(data.getId());
    });
  }

  @Override
  public void clear() {
    CACHE.clear();
  }
}
