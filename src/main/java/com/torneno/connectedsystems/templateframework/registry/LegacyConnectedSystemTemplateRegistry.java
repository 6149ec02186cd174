package com.torneno.connectedsystems.templateframework.registry;

import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registry of legacy connected system templates keyed by service name, where templates are
 * registered under a name, looked up one at a time, listed as locale-specific info, or returned as
 * a whole name-to-template map.
 */
public interface LegacyConnectedSystemTemplateRegistry {

  void registerConnectedSystemTemplate(String serviceName, LegacyConnectedSystemTemplate serviceImpl);
  LegacyConnectedSystemTemplate getConnectedSystemTemplate(String serviceName);
  List<LegacyConnectedSystemTemplateInfo> listConnectedSystemTemplates(Locale locale);
  Map<String, LegacyConnectedSystemTemplate> getServices();
}
