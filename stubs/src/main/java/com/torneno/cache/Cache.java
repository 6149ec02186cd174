// Stand-in for the platform: an in-memory cache that keeps at most its maximum number of entries,
// dropping the least recently used.
package com.torneno.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Cache {
  private final Map<Object, Object> entries;

  Cache(int maxEntries) {
    this.entries = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > maxEntries;
      }
    });
  }

  public Object get(Object key) {
    return entries.get(key);
  }

  /** Puts the entry without answering the value it replaces. */
  public void fastPut(Object key, Object value) {
    entries.put(key, value);
  }

  public Object put(Object key, Object value) {
    return entries.put(key, value);
  }

  public Object remove(Object key) {
    return entries.remove(key);
  }

  public void clear() {
    entries.clear();
  }

  public int size() {
    return entries.size();
  }
}
