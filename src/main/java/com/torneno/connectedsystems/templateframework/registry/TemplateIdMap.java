/*
 * Holds one value per TemplateId in a concurrent map with plain get, put and remove.
 * getAllRelatedVersions scans every entry and returns the values whose key hasSameCommonName as
 * the given id.
 */
package com.torneno.connectedsystems.templateframework.registry;

import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class TemplateIdMap<T> {

  private Map<TemplateId, T> idMap = new ConcurrentHashMap<>();

  public T get(TemplateId templateId) {
    return idMap.get(templateId);
  }

  public void put(TemplateId templateId, T t){
    idMap.put(templateId, t);
  }

  public void remove(TemplateId templateId) {
    idMap.remove(templateId);
  }


  public Set<Map.Entry<TemplateId, T>> entrySet() {
    // A live view of the map, so removals through it change this map.
    return idMap.entrySet();
  }

  public List<T> getAllRelatedVersions(TemplateId templateId) {
     // Linear scan over all entries; result order follows map iteration and is empty when nothing
     // matches.
     return idMap.entrySet().stream()
      .filter(e -> e.getKey().hasSameCommonName(templateId))
      .map(Map.Entry::getValue)
      .collect(Collectors.toList());
  }
}
