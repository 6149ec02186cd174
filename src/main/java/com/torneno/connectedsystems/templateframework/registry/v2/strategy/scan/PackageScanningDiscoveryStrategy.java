/*
 * Discovers templates by scanning classes on a given class loader and turns them into connected
 * system descriptors ready for registration. The scanner is built once in the constructor. Each
 * call to getTemplatesForRegistration runs a fresh scan, maps the results to descriptors and
 * converts every one through the single-to-multi mapper.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.registry.v2.DiscoveryResults;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DiscoveryStrategy;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Discovers templates by scanning the packages matching the included templates pattern and maps
 * the results to connected system descriptors.
 */
public final class PackageScanningDiscoveryStrategy implements DiscoveryStrategy {

  private final TemplateResourceScanner resourceScanner;
  private final DiscoveryResultsMapper discoveryResultsMapper;
  private final SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper;

 public PackageScanningDiscoveryStrategy(String includedTemplatesPattern,
                                         ClassLoader classLoader,
                                         DiscoveryResultsMapper discoveryResultsMapper,
                                         SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper) {
   // The scanner is created here from the pattern and class loader rather than injected, so both
   // stay fixed for the life of the strategy.
   this.resourceScanner = new TemplateResourceScanner(includedTemplatesPattern, classLoader);
   this.discoveryResultsMapper = discoveryResultsMapper;
   this.singleToMultiConnectedSystemTemplateDescriptorMapper = singleToMultiConnectedSystemTemplateDescriptorMapper;
  }


  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    // Nothing is cached, so repeated calls rescan the class loader and build new descriptor lists
    // each time.
    final DiscoveryResults discoveryResults = resourceScanner.scanResources();

    // The stream keeps the results mapper's order, so the returned list follows the order that
    // mapper produced.
    return discoveryResultsMapper.connectedSystemDescriptorsFromScanResults(discoveryResults).stream()
        .map(singleToMultiConnectedSystemTemplateDescriptorMapper::mapDescriptor).collect(Collectors.toList());
  }
}
