/*
 * Converts every entry of the legacy template registry into a descriptor in the new format.
 * getTemplatesForRegistration parses each registry key into a TemplateId. It then builds a legacy
 * single-system descriptor around an adapter made by the injected AdapterFactory, and finally
 * passes that descriptor through the single-to-multi mapper. The integration template descriptor
 * reuses the connected system's own TemplateId and the same adapter instance, so one adapter
 * object serves as both the connected system template and its only integration template. Display
 * names, descriptions and logos are resolved on demand for each locale, by functions that call the
 * legacy template's getInfo.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.legacy;

import com.torneno.connectedsystems.templateframework.adapter.LegacyConnectedSystemTemplateAdapter;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.LegacyConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParser;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.SystemLogoProviderFactory;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * DiscoveryStrategy implementation that loads templates from the {@link LegacyConnectedSystemTemplateRegistry}.
 * These are mapped into the new {@link ConnectedSystemDescriptor} format and given a synthetic connected system
 * descriptor in which each connected system template has a single integration template and no client APIs.
 */
public class LegacyDiscoveryStrategy implements DiscoveryStrategy {


  private final LegacyConnectedSystemTemplateRegistry legacyRegistry;
  /**
   * Applied once for each legacy template on each registration pass; both descriptors built for
   * that template capture the result.
   */
  private final AdapterFactory adapterFactory;
  private final SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper;

  public LegacyDiscoveryStrategy(LegacyConnectedSystemTemplateRegistry legacyRegistry,
      AdapterFactory adapterFactory,
      SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper) {
    this.legacyRegistry = legacyRegistry;
    this.adapterFactory = adapterFactory;
    this.singleToMultiConnectedSystemTemplateDescriptorMapper = singleToMultiConnectedSystemTemplateDescriptorMapper;
  }

  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    Map<String, LegacyConnectedSystemTemplate> services = legacyRegistry.getServices();
    // A new parser is created on every call. If parseAndValidate throws for any key, the exception
    // leaves the stream and no list is returned for any entry.
    TemplateIdParser parser = new TemplateIdParser();
    // The order of the result follows the entry iteration order of the map returned by the
    // registry.
    return services.entrySet().stream()
      .map(entry -> {
        TemplateId templateId = parser.parseAndValidate(entry.getKey());
        return mapToConnectedSystemTemplateDescriptor(templateId, entry.getValue());
      })
      .map(singleToMultiConnectedSystemTemplateDescriptorMapper::mapDescriptor)
      .collect(Collectors.toList());
  }

  // A LegacyConnectedSystemTemplate is transformed into a LegacySingleConnectedSystemTemplateDescriptor by transforming the results
  // to the new format and marking the underlying template as legacy.
  private LegacySingleConnectedSystemTemplateDescriptor mapToConnectedSystemTemplateDescriptor(TemplateId templateId, LegacyConnectedSystemTemplate legacyTemplate) {
    // The adapter is created once here and captured by the suppliers below. Every call to either
    // template factory therefore returns this same instance, not a new one.
    LegacyConnectedSystemTemplateAdapter adapter = adapterFactory.apply(legacyTemplate);

    IntegrationTemplateDescriptor integrationTemplateDescriptor = integrationTemplateDescriptor(templateId, legacyTemplate, adapter);
    // The class factory reports the adapter's runtime class, not the legacy template's class,
    // because the adapter is the object the factories hand out.
    return LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(templateId)
        .getInfoFunction(getCsInfoFunction(legacyTemplate))
        .isInternal(true)
        .isTestable(true)
        .connectedSystemTemplateFactory(() -> adapter)
        .connectedSystemTemplateClassFactory(adapter::getClass)
        .integrationTemplateDescriptors(integrationTemplateDescriptor)
        .isLegacy(true)
        .build();
  }


  /**
   * The connected system's id is used both as this integration's own id and as its parent id, so
   * the two descriptors share one TemplateId. The integration is marked as not writing.
   */
  private IntegrationTemplateDescriptor integrationTemplateDescriptor(TemplateId id, LegacyConnectedSystemTemplate legacyTemplate,
      LegacyConnectedSystemTemplateAdapter legacyConnectedSystemTemplateAdapter) {
    return IntegrationTemplateDescriptor
        .builder()
        .templateId(id)
        .connectedSystemTemplateId(id)
        .integrationTemplateFactory(() -> legacyConnectedSystemTemplateAdapter)
        .integrationTemplateClassFactory(legacyConnectedSystemTemplateAdapter::getClass)
        .isWrite(false)
        .getInfoFunction(getIntegrationInfoFunction(legacyTemplate))
        .build();
  }

  /**
   * getInfo runs each time the returned function is applied, not when the descriptor is built, so
   * every locale is resolved at lookup time.
   */
  private Function<Locale, IntegrationTemplateInfo> getIntegrationInfoFunction(LegacyConnectedSystemTemplate legacyTemplate) {
    return loc -> {
      LegacyConnectedSystemTemplateInfo info = legacyTemplate.getInfo(loc);
      return IntegrationTemplateInfo.builder()
          .localizedName(info.getDisplayName())
          .localizedDescription(info.getDescription())
          .build();
    };
  }

  private Function<Locale, ConnectedSystemInfo> getCsInfoFunction(LegacyConnectedSystemTemplate legacyTemplate) {
    return locale -> {
      LegacyConnectedSystemTemplateInfo info = legacyTemplate.getInfo(locale);
      // The logo is looked up for the same locale as the name and description, on every call of
      // the function.
      CstLogoInfo cstLogoInfo = SystemLogoProviderFactory.getLegacySystemCstLogoInfo(legacyTemplate, locale);
      return ConnectedSystemInfo.builder()
          .localizedName(info.getDisplayName())
          .localizedDescription(info.getDescription())
          .cstLogoInfo(cstLogoInfo)
          .build();
    };
  }

  /**
   * Interface defining a factory to create a {@link LegacyConnectedSystemTemplateAdapter} from a legacy template implementation
   */
  @FunctionalInterface
  public interface AdapterFactory extends Function<LegacyConnectedSystemTemplate, LegacyConnectedSystemTemplateAdapter> {}
}
