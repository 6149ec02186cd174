/*
 * Groups discovered classes by package. Each connected system template class is paired with the
 * integration and client API classes found in the same package. If a connected system's feature
 * toggle is off, that system yields no descriptor, and its integrations and client APIs are
 * dropped with it. Otherwise, each enabled integration class adds whatever list of descriptors the
 * factory returns, and each enabled client API adds exactly one. Toggles are read from the
 * TemplateFeatureToggle annotation and resolved through the injected
 * ConnectedSystemFeatureToggles.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.DiscoveryResults;
import com.torneno.connectedsystems.templateframework.shared.TemplateFeatureToggle;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class for mapping {@link DiscoveryResults} to a list of {@link LegacySingleConnectedSystemTemplateDescriptor}s.  The results
 * are transformed by connecting the various integration and client API templates and descriptors
 * to their corresponding connected system template/descriptor using the package name as the identifier.  Connected system templates
 * will not be written if they are not enabled (filtered via {@link TemplateFeatureToggle} annotation).  Integration templates and
 * client apis will be removed if they are not enabled (filtered via {@link TemplateFeatureToggle} annotation).
 */
public class DiscoveryResultsMapper {

  private final ConnectedSystemFeatureToggles featureToggles;
  private final SystemTemplateDescriptorFactory templateDescriptorFactory;

  public DiscoveryResultsMapper(ConnectedSystemFeatureToggles featureToggles, SystemTemplateDescriptorFactory templateDescriptorFactory) {
    this.featureToggles = featureToggles;
    this.templateDescriptorFactory = templateDescriptorFactory;
  }

  /**
   * The result map is keyed by package name, like the input map, so each package gives at most one
   * descriptor and keys cannot clash.
   */
  public List<LegacySingleConnectedSystemTemplateDescriptor> connectedSystemDescriptorsFromScanResults(DiscoveryResults discoveryResults) {
    Map<String, LegacySingleConnectedSystemTemplateDescriptor> combinedDescriptorMap = new HashMap<>();
    Map<String, Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateMetadataMap = discoveryResults.getConnectedSystemTemplateClassMap();
    Multimap<String, Class<? extends IntegrationTemplate>> integrationTemplateClassMap = discoveryResults.getIntegrationTemplateClassMap();
    Multimap<String, Class<? extends ClientApi>> clientApiClassMap = discoveryResults.getClientApiClassMap();
    for (Map.Entry<String, Class<? extends ConnectedSystemTemplate>> packageToClassEntry: connectedSystemTemplateMetadataMap.entrySet()) {
      Optional<LegacySingleConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptor = mapDiscoveryResult(packageToClassEntry,
          integrationTemplateClassMap,
          clientApiClassMap);
      connectedSystemTemplateDescriptor.ifPresent(cd -> combinedDescriptorMap.put(packageToClassEntry.getKey(), cd));
    }
    // The list order follows HashMap iteration order and is not defined; callers should not rely
    // on it.
    return new ArrayList<>(combinedDescriptorMap.values());
  }

  private Optional<LegacySingleConnectedSystemTemplateDescriptor> mapDiscoveryResult(Map.Entry<String, Class<? extends ConnectedSystemTemplate>> packageToClassEntry,
      Multimap<String, Class<? extends IntegrationTemplate>> integrationTemplateClassMap,
      Multimap<String, Class<? extends ClientApi>> clientApiClassMap) {
    String packageName = packageToClassEntry.getKey();
    // Guava's Multimap.get returns an empty collection, never null, for a package with no matching
    // classes. In that case the loops below run zero times.
    Collection<Class<? extends IntegrationTemplate>> integrationClasses = integrationTemplateClassMap.get(packageName);
    Collection<Class<? extends ClientApi>> clientApiClasses = clientApiClassMap.get(packageName);
    Class<? extends ConnectedSystemTemplate> csClass = packageToClassEntry.getValue();

    boolean isCsEnabled = isTemplateEnabled(csClass);
    if (isCsEnabled) {
      List<IntegrationTemplateDescriptor> integrationTemplateDescriptors = new ArrayList<>();
      for (Class<? extends IntegrationTemplate> integrationClass: integrationClasses) {
        boolean enabled = isTemplateEnabled(integrationClass);
        if (enabled) {
          // The factory returns a list, so a single integration class can add zero, one or several
          // descriptors; that is why addAll is used.
          List<IntegrationTemplateDescriptor> templateDescriptors =
              templateDescriptorFactory.createIntegrationDescriptors(csClass, integrationClass);
          integrationTemplateDescriptors.addAll(templateDescriptors);
        }
      }
      List<ClientApiDescriptor> clientApiDescriptors = new ArrayList<>();
      for (Class<? extends ClientApi> clientApiClass: clientApiClasses) {
        boolean enabled = isTemplateEnabled(clientApiClass);
        if (enabled) {
          ClientApiDescriptor clientApiDescriptor = templateDescriptorFactory.createClientApiDescriptor(csClass, clientApiClass);
          clientApiDescriptors.add(clientApiDescriptor);
        }
      }
      // This is built even when both lists are empty, so an enabled connected system with no
      // enabled integrations or client APIs still gets a descriptor.
      return Optional.of(templateDescriptorFactory.createConnectedSystemDescriptor(csClass, integrationTemplateDescriptors, clientApiDescriptors));
    }
    return Optional.empty();
  }

  /**
   * A class without the annotation is always enabled. Annotation elements cannot hold null, so
   * featureToggleKey is null only when the annotation is absent. When the annotation is present,
   * its value names the toggle and defaultToggleValue is passed to getBoolean as the fallback.
   */
  private <T> boolean isTemplateEnabled(Class<T> templateClass) {
    TemplateFeatureToggle templateFeatureToggle = templateClass.getAnnotation(TemplateFeatureToggle.class);
    String featureToggleKey = templateFeatureToggle == null ? null : templateFeatureToggle.value();
    if (featureToggleKey == null) {
      return true;
    }
    boolean defaultValue = templateFeatureToggle.defaultToggleValue();
    return featureToggles.getBoolean(featureToggleKey, defaultValue);
  }
}
