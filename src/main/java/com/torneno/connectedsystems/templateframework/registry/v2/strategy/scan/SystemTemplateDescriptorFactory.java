/*
 * Builds descriptors for templates bundled with the system rather than loaded from plugins, by
 * delegating to TemplateDescriptorFactoryBase. Template ids come from a generator that takes only
 * the class, so no plugin key is involved. Localized text is read by TemplateScannerLocalizer from
 * resource bundles found through each template's package, created afresh for each locale the
 * returned functions receive, and logos come from SystemLogoProviderFactory. Unlike the OSGi
 * factory, this one does not validate Client API friendly names, and its plugin policy hook does
 * nothing.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class SystemTemplateDescriptorFactory extends TemplateDescriptorFactoryBase {

  public SystemTemplateDescriptorFactory(TemplateSupplierFactory templateSupplierFactory) {
    // Passes true to the base, where the OSGi factory passes false.
    super(templateSupplierFactory, true);
  }

  public List<IntegrationTemplateDescriptor> createIntegrationDescriptors(
      Class<? extends ConnectedSystemTemplate> connectedSystemClass,
      Class<? extends IntegrationTemplate> integrationClass
  ) {
    return super.createIntegrationDescriptors(
        connectedSystemClass,
        integrationClass,
        IdGenerator::getNonPluginConnectedSystemTemplateId
    );
  }

  public ClientApiDescriptor createClientApiDescriptor(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
      Class<? extends ClientApi> clientApiClass) {
    // The descriptor is returned as built, with no check on the characters of its friendly name.
    return super.createClientApiDescriptor(
        connectedSystemClass,
        clientApiClass,
        IdGenerator::getNonPluginConnectedSystemTemplateId);
  }

  public LegacySingleConnectedSystemTemplateDescriptor createConnectedSystemDescriptor(
      Class<? extends ConnectedSystemTemplate> connectedSystemClass,
      List<IntegrationTemplateDescriptor> integrationTemplateDescriptors,
      List<ClientApiDescriptor> clientApiDescriptors) {
    // This base overload takes no plugin key, and the info function is bound to
    // getConnectedSystemInfoFunction below.
    return super.createConnectedSystemDescriptor(
        connectedSystemClass,
        integrationTemplateDescriptors,
        clientApiDescriptors,
        IdGenerator::getNonPluginConnectedSystemTemplateId,
        this::getConnectedSystemInfoFunction);
  }

  /**
   * Returns a function that when accepting a locale can give you the ConnectedSystemInfo of a template based on a locale
   *
   * @param clazz Class instance of ConnectedSystemTemplate
   */
  Function<Locale, ConnectedSystemInfo> getConnectedSystemInfoFunction(Class<?> clazz) {
    return (locale) -> {
      // Resource bundles are looked up by the template's package
      final String resourceBundlePath = clazz.getPackage().getName();
      final TemplateScannerLocalizer templateScannerLocalizer = new TemplateScannerLocalizer(resourceBundlePath, locale);
      // The connected system name is always taken from the US bundle, whatever locale was asked
      // for; only the description follows the requested locale.
      final TemplateScannerLocalizer templateScannerLocalizerUS = new TemplateScannerLocalizer(resourceBundlePath, Locale.US);

      // The logo info is rebuilt on each call. Its default path is the class's canonical name with
      // dots turned into slashes plus ".svg", so com.example.FooTemplate gives
      // com/example/FooTemplate.svg.
      final CstLogoInfo cstLogoInfo = SystemLogoProviderFactory.getSystemCstLogoInfo(clazz);

      return ConnectedSystemInfo.builder()
          .localizedName(templateScannerLocalizerUS.getName(clazz))
          .localizedDescription(templateScannerLocalizer.getDescription(clazz))
          .cstLogoInfo(cstLogoInfo)
          .build();
    };
  }

  @Override
  Function<Locale, IntegrationTemplateInfo> getIntegrationInfoFunction(Class<? extends IntegrationTemplate> clazz,
      TemplateNameExtensionKey templateNameExtensionKey) {
    return (locale -> {
      // Resource bundles are looked up by the template's package
      final String resourceBundlePath = clazz.getPackage().getName();
      final TemplateScannerLocalizer templateScannerLocalizer = new TemplateScannerLocalizer(resourceBundlePath, locale);
      // Unlike the connected system name above, the integration name uses the requested locale,
      // with any extension text added by TemplateBaseLocalizer.
      final TemplateBaseLocalizer templateBaseLocalizer = new TemplateBaseLocalizer(templateScannerLocalizer);

      return IntegrationTemplateInfo.builder()
          .localizedName(templateBaseLocalizer.getFullName(clazz, templateNameExtensionKey))
          .localizedDescription(templateScannerLocalizer.getDescription(clazz))
          .build();
    });
  }

  /**
   * Left empty, so system integrations get no policy-based id or template supplier at this step,
   * whereas the OSGi factory sets both here.
   */
  @Override
  void appendPluginPolicyTypeToIntegrationTemplateDescriptorBuilder(Class<? extends IntegrationTemplate> integrationClass,
      IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder,
      TemplateId connectedSystemTemplateId,
      IntegrationTemplateRequestPolicy requestPolicy) {}
}
