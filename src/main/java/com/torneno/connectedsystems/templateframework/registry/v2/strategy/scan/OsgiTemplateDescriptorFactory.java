/*
 * Builds descriptors for connected system, integration and Client API templates that come from
 * plugins, by delegating to TemplateDescriptorFactoryBase and supplying the plugin-specific
 * pieces. Each create method wraps the plugin key in a lambda that derives template ids, so ids
 * depend on both the class and the plugin that supplied it. Localized names and descriptions are
 * produced lazily, through per-locale functions backed by OsgiTemplateLocalizer, while logo paths
 * come from the plugin module parser. Client API descriptors are rejected when their friendly name
 * contains characters outside the allowed set.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemTemplateModuleParser;
import com.torneno.connectedsystems.templateframework.osgi.OsgiTemplateLocalizer;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates Descriptors from templates found during an OSGi scan and initialization.
 * This class should NOT be used for scanning for system templates (only
 * those found in plugins)
 */
public class OsgiTemplateDescriptorFactory extends TemplateDescriptorFactoryBase {

  /**
   * Used by CLIENT_API_PATTERN and repeated as literal text in the error message below, so the two
   * must change together.
   */
  public static final String CLIENT_API_VALID_CHARS = "[-_a-zA-Z0-9]+";
  /**
   * matches() requires the whole name to fit, and the + needs at least one character, so an empty
   * friendly name is rejected.
   */
  private static final Pattern CLIENT_API_PATTERN = Pattern.compile(CLIENT_API_VALID_CHARS);

  public static final String CLIENT_API_FRIENDLY_NAME_INVALID =
      "Failed to load class %s, the friendly name %s may only contain [-_a-zA-Z0-9]";

  public OsgiTemplateDescriptorFactory(TemplateSupplierFactory templateSupplierFactory) {
    super(templateSupplierFactory, false);
  }

  public List<IntegrationTemplateDescriptor> createIntegrationDescriptors(
      Class<? extends ConnectedSystemTemplate> connectedSystemClass,
      Class<? extends IntegrationTemplate> integrationClass,
      String pluginKey
  ) {
    // The lambda captures pluginKey, so the generated connected system ids depend on the owning
    // plugin as well as on the class.
    return super.createIntegrationDescriptors(
        connectedSystemClass,
        integrationClass,
        (clazz) -> IdGenerator.getPluginConnectedSystemTemplateId(clazz, pluginKey)
    );
  }

  /**
   * Creates the Client API descriptor and rejects it if its friendly name contains characters
   * outside of {@link #CLIENT_API_VALID_CHARS}.
   */
  public ClientApiDescriptor createClientApiDescriptor(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
      Class<? extends ClientApi> clientApi,
      String pluginKey
  ) {
    ClientApiDescriptor clientApiDescriptor =  super.createClientApiDescriptor(
        connectedSystemClass,
        clientApi,
        (clazz) -> IdGenerator.getPluginConnectedSystemTemplateId(clazz, pluginKey));

    String friendlyName = clientApiDescriptor.friendlyName();
    Matcher matcher = CLIENT_API_PATTERN.matcher(friendlyName);
    // Example: "crm-api_2" passes, while "crm api" (space) or "crm.api" (dot) fails and aborts
    // loading with a RuntimeException naming the Client API class and the friendly name.
    if (!matcher.matches()) {
      throw new RuntimeException(String.format(CLIENT_API_FRIENDLY_NAME_INVALID, clientApi.getSimpleName(), friendlyName));
    }
    return clientApiDescriptor;
  }

  public LegacySingleConnectedSystemTemplateDescriptor createConnectedSystemDescriptor(
      Class<? extends ConnectedSystemTemplate> connectedSystemClass,
      List<IntegrationTemplateDescriptor> integrationTemplateDescriptors,
      List<ClientApiDescriptor> clientApiDescriptors,
      ConnectedSystemTemplateModuleParser connectedSystemTemplateModuleParser) {

    // The plugin key comes from the module parser, which also supplies the logo paths to the info
    // function below.
    String pluginKey = connectedSystemTemplateModuleParser.getPluginKey();
    ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator =
        (clazz) -> IdGenerator.getPluginConnectedSystemTemplateId(clazz, pluginKey);
    ConnectedSystemInfoFunctionGenerator connectedSystemInfoFunctionGenerator =
        (clazz) -> getConnectedSystemTemplateInfoFunction(clazz, connectedSystemTemplateModuleParser);
    return super.createConnectedSystemDescriptor(
        connectedSystemClass,
        integrationTemplateDescriptors,
        clientApiDescriptors,
        connectedSystemTemplateIdGenerator,
        connectedSystemInfoFunctionGenerator,
        pluginKey);
  }

  /**
   * Returns a function that gives the localized Connected System Info of a plugin template
   * @param clazz Class of the connected system template
   * @param connectedSystemTemplateModuleParser parser of the plugin module, used for the logo paths
   * @return a function that when called with a locale will give you the connected system information
   */
  Function<Locale, ConnectedSystemInfo> getConnectedSystemTemplateInfoFunction(Class<?> clazz, ConnectedSystemTemplateModuleParser connectedSystemTemplateModuleParser) {
    // Logo paths are resolved once, when the function is built, and are shared by every locale;
    // only the name and description come from the per-call localizer.
    final CstLogoInfo logoPaths = connectedSystemTemplateModuleParser.getLogoPaths(clazz);

    return locale -> {
      final OsgiTemplateLocalizer osgiTemplateLocalizer = new OsgiTemplateLocalizer(clazz, locale);

      return ConnectedSystemInfo.builder()
          .localizedName(osgiTemplateLocalizer.getName(clazz))
          .localizedDescription(osgiTemplateLocalizer.getDescription(clazz))
          .cstLogoInfo(logoPaths)
          .build();
    };
  }

  @Override
  Function<Locale, IntegrationTemplateInfo> getIntegrationInfoFunction(Class<? extends IntegrationTemplate> clazz,
      TemplateNameExtensionKey templateNameExtensionKey) {
    return (locale) -> {
      final OsgiTemplateLocalizer osgiTemplateLocalizer = new OsgiTemplateLocalizer(clazz, locale);
      // The OSGi localizer is passed where a TemplateScannerLocalizer is expected, so it supplies
      // the base name while the framework resources supply any extension text.
      final TemplateBaseLocalizer templateBaseLocalizer = new TemplateBaseLocalizer(osgiTemplateLocalizer);

      // For NO_EXTENSION, getFullName returns the plain localized name; otherwise it looks up the
      // text under the key plus ".extension", passing that name. The description never gets the
      // extension.
      return IntegrationTemplateInfo.builder()
          .localizedName(templateBaseLocalizer.getFullName(clazz, templateNameExtensionKey))
          .localizedDescription(osgiTemplateLocalizer.getDescription(clazz))
          .build();
    };
  }

  @Override
  void appendPluginPolicyTypeToIntegrationTemplateDescriptorBuilder(Class<? extends IntegrationTemplate> integrationClass,
      IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder,
      TemplateId connectedSystemTemplateId,
      IntegrationTemplateRequestPolicy requestPolicy) {
    // The id is derived from the integration class, the owning connected system id and the request
    // policy.
    final TemplateId integrationTemplateId =
        IdGenerator.getPostfixIntegrationTemplateId(integrationClass, connectedSystemTemplateId, requestPolicy);

    // The template supplier is obtained for that same id; SystemTemplateDescriptorFactory leaves
    // this hook empty, so only plugin integrations get both set here.
    integrationTemplateDescriptorBuilder
        .templateId(integrationTemplateId)
        .integrationTemplateFactory(
            getTemplateSupplier(integrationTemplateId, integrationClass));
  }
}
