/*
 * Keeps legacy templates in a concurrent map keyed by service name. Registering under an existing
 * name replaces the earlier template, and lookup of an unknown name returns null. Listing asks
 * each registered template for its info in the given locale, in map iteration order, and
 * getServices returns a HashMap copy, so changes to it do not reach the registry.
 */
package com.torneno.connectedsystems.templateframework.registry;

import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class LegacyConnectedSystemTemplateRegistryImpl implements LegacyConnectedSystemTemplateRegistry {

  /**
   * ConcurrentHashMap rejects null keys and values, so registering a null name or template throws.
   */
  private ConcurrentMap<String, LegacyConnectedSystemTemplate> registeredServices = new ConcurrentHashMap<>();

  @Override
  public void registerConnectedSystemTemplate(String serviceName, LegacyConnectedSystemTemplate serviceImpl) {
    registeredServices.put(serviceName, serviceImpl);
  }

  @Override
  public LegacyConnectedSystemTemplate getConnectedSystemTemplate(String serviceName) {
    return this.registeredServices.getOrDefault(serviceName, null);
  }

  @Override
  public List<LegacyConnectedSystemTemplateInfo> listConnectedSystemTemplates(Locale locale) {
      return registeredServices.entrySet().stream()
          .map(e -> e.getValue().getInfo(locale))
          .collect(Collectors.toList());
  }

  @Override
  public Map<String, LegacyConnectedSystemTemplate> getServices() {
    return new HashMap<>(registeredServices);
  }
}
