/*
 * Turns a parsed connected-system plugin module into registry descriptors: for each major version
 * in the module's XML it builds one connected system descriptor holding its connected system
 * template, integration template and client API descriptors, then keeps only the versions whose id
 * the feature toggles enable. Template instances and localized info are not created here; each
 * descriptor gets suppliers and locale functions that resolve them on demand through the template
 * supplier factory and a localizer bound to the plugin's class loader or the template class. An
 * integration template with a read-and-write policy is split into separate read and write
 * descriptors with postfixed ids.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder;
import com.torneno.connectedsystems.templateframework.osgi.OsgiTemplateLocalizer;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ClientApiTemplateXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemVersionXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.IntegrationTemplateXml;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.osgi.ConnectedSystemPluginIdGenerator;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.TemplateBaseLocalizer;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.TemplateSupplierFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsgiConnectedSystemModuleMapper {
  /**
   * Whole-string pattern that a client API friendly name must match; createClientApiDescriptor
   * applies it with matches(), so a single disallowed character anywhere, such as a space or a
   * dot, rejects the name.
   */
  public static final String CLIENT_API_VALID_CHARS = "[-_a-zA-Z0-9]+";
  private static final Pattern CLIENT_API_PATTERN = Pattern.compile(CLIENT_API_VALID_CHARS);
  /**
   * Format arguments are the client API class's simple name followed by the rejected friendly
   * name.
   */
  public static final String CLIENT_API_FRIENDLY_NAME_INVALID = "Failed to load class %s, the friendly name %s may only contain [-_a-zA-Z0-9]";

  /**
   * A set of connected system plugin keys that are intended to be used internally only
   */
  public static final Set<String> INTERNAL_CONNECTED_SYSTEM_PLUGIN_KEYS = ImmutableSet.of(
      "DataSource"
  );

  /**
   * Read during mapping: it decides which versions are kept, whether integrations get
   * read-your-own-writes, and whether client APIs are mapped at all.
   */
  private final ConnectedSystemFeatureToggles featureToggles;
  /**
   * Derives every template id from the plugin key, connected system key, template key and major
   * version, and also the read or write postfixed integration ids.
   */
  private final ConnectedSystemPluginIdGenerator idGenerator;
  /**
   * Called only inside the returned suppliers, so template classes are looked up when a supplier
   * is invoked, not while mapping.
   */
  private final TemplateSupplierFactory templateSupplierFactory;

  /**
   * Selects the suffix used in an integration template's localized name: READ_EXTENSION and
   * WRITE_EXTENSION label the two descriptors produced from a READ_AND_WRITE policy, and
   * NO_EXTENSION is used for a single READ or WRITE policy.
   */
  public enum TemplateNameExtensionKey {
    NO_EXTENSION(""),
    READ_EXTENSION("read"),
    WRITE_EXTENSION("write");

    private final String key;

    TemplateNameExtensionKey(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  public OsgiConnectedSystemModuleMapper(ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      ConnectedSystemPluginIdGenerator idGenerator,
      TemplateSupplierFactory templateSupplierFactory) {
    this.featureToggles = connectedSystemFeatureToggles;
    this.idGenerator = idGenerator;
    this.templateSupplierFactory = templateSupplierFactory;
  }

  /**
   * Creates a {@link List} of connected system descriptors based on the given moduleParser
   *
   * @param moduleParser the ConnectedSystemModuleParser containing the data for the connected system(s)
   * @return the Lists of connected system descriptors that are not disabled
   */
  public List<ConnectedSystemDescriptor> enabledTemplateDescriptorsFromModuleParser(ConnectedSystemModuleParser moduleParser) {
    // Versions switched off by the toggles are filtered inside createConnectedSystemDescriptors,
    // so the returned list can be empty even when the XML declares versions.
    List<ConnectedSystemDescriptor> connectedSystemDescriptors = createConnectedSystemDescriptors(moduleParser);
    return connectedSystemDescriptors;
  }

  private List<ConnectedSystemDescriptor> createConnectedSystemDescriptors(ConnectedSystemModuleParser moduleParser) {
    List<ConnectedSystemDescriptor> connectedSystemDescriptors = new ArrayList<>();
    String pluginKey = moduleParser.getPluginKey();
    ConnectedSystemModuleDescriptor moduleDescriptor = moduleParser.getModuleDescriptor();
    ConnectedSystemXml xmlData = moduleParser.getConnectedSystemXmlData();
    // One descriptor per declared major version; a module declaring versions 1 and 2 yields up to
    // two descriptors that share the plugin key and connected system key but have different
    // template ids.
    for (ConnectedSystemVersionXml versionXml : xmlData.getConnectedSystemVersions()) {
      int majorVersion = versionXml.getMajorVersion();
      TemplateId csTemplateId = idGenerator.getConnectedSystemTemplateId(pluginKey, xmlData.getKey(),
          versionXml.getMajorVersion());
      // Starts with only the id and the lazy info function; the template lists and flags are added
      // below through toBuilder once they have been built.
      ConnectedSystemDescriptor connectedSystemDescriptor = createConnectedSystemDescriptor(csTemplateId, moduleDescriptor, xmlData);

      List<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptors = new ArrayList<>();
      // Connected system templates are keyed by the bare XML key rather than a generated
      // TemplateId, and their supplier is looked up by that same key.
      versionXml.getConnectedSystemTemplates().stream().forEach(cstXml -> connectedSystemTemplateDescriptors.add(
          createConnectedSystemTemplateDescriptor(cstXml.getKey(), cstXml.getTemplateClass())));

      List<IntegrationTemplateDescriptor> integrationTemplateDescriptors = new ArrayList<>();
      for (IntegrationTemplateXml integXml : versionXml.getIntegrationTemplates()) {
        // The integration id does not depend on the request policy; the policy-specific postfix is
        // applied later in getIntegrationTemplateDescriptorsByRequestPolicy.
        TemplateId intTemplateId = idGenerator.getIntegrationTemplateId(pluginKey, xmlData.getKey(), integXml.getKey(), majorVersion);
        // addAll because a READ_AND_WRITE entry contributes two descriptors; read-your-own-writes
        // is set only when both the feature toggle and the XML entry allow it.
        integrationTemplateDescriptors.addAll(createIntegrationDescriptors(
            csTemplateId,
            intTemplateId,
            integXml.getKey(),
            integXml.getRequestPolicy(),
            featureToggles.isRecordReadYourOwnWritesEnabled() && integXml.supportsRYOW(),
            integXml.getTemplateClass()));
      }

      List<ClientApiDescriptor> clientApiDescriptors = new ArrayList<>();
      // With this toggle off, client API entries in the XML are skipped entirely, so their
      // friendly names are never validated and the list stays empty.
      if (featureToggles.isClientApiEndpointEnabled()) {
        for (ClientApiTemplateXml clientApiXml : versionXml.getClientApiTemplates()) {
          TemplateId clientApiTemplateId = idGenerator.getClientApiTemplateId(pluginKey, xmlData.getKey(), clientApiXml.getKey(),
              majorVersion);
          clientApiDescriptors.add(createClientApiDescriptor(csTemplateId, clientApiTemplateId, clientApiXml.getTemplateClass()));
        }
      }
      // isInternal is true only when the plugin key is an exact, case-sensitive match for an entry
      // in INTERNAL_CONNECTED_SYSTEM_PLUGIN_KEYS.
      connectedSystemDescriptor = connectedSystemDescriptor.toBuilder()
          .connectedSystemTemplateDescriptors(connectedSystemTemplateDescriptors)
          .integrationTemplateDescriptors(integrationTemplateDescriptors)
          .clientApiDescriptors(clientApiDescriptors)
          .pluginKey(pluginKey)
          .isInternal(INTERNAL_CONNECTED_SYSTEM_PLUGIN_KEYS.contains(pluginKey))
          .validateOnImport(xmlData.getValidateOnImport())
          .build();

      // A version whose id is not enabled is dropped without any error or log.
      if (!isModuleDisabled(connectedSystemDescriptor)) {
        connectedSystemDescriptors.add(connectedSystemDescriptor);
      }
    }
    return connectedSystemDescriptors;
  }

  /**
   * Return a function to lazily pull the info details for the given connected system
   * The localizer of the class sbould be in the classloader of the osgi plugin
   */
  private Function<Locale, ConnectedSystemInfo> getConnectedSystemInfoFunction(ModuleDescriptor moduleDescriptor,
      ConnectedSystemXml connectedSystemXml) {
    // The cast requires a ConnectedSystemModuleDescriptor; any other ModuleDescriptor fails here
    // with ClassCastException during mapping rather than at first lookup. The date supplier yields
    // a new Date each time it is called.
    LogoInfoFactory logoInfoFactory = new LogoInfoFactory(() -> new Date(), (ConnectedSystemModuleDescriptor) moduleDescriptor);
    // Resolved once at mapping time and captured, so the returned function keeps localizing from
    // this plugin's class loader on every call.
    ClassLoader pluginClassLoader = moduleDescriptor.getPlugin().getClassLoader();
    String csKey = connectedSystemXml.getKey();
    // A new localizer is built on each call, so every requested locale gets its own lookup, and
    // the logo info factory is asked again each time.
    return locale -> {
      OsgiTemplateLocalizer osgiTemplateLocalizer = new OsgiTemplateLocalizer(pluginClassLoader, locale);
      return ConnectedSystemInfo.builder()
          .localizedName(osgiTemplateLocalizer.getName(csKey))
          .localizedDescription(osgiTemplateLocalizer.getDescription(csKey))
          .cstLogoInfo(logoInfoFactory.getCstLogoInfo(connectedSystemXml))
          .build();
    };
  }

  private boolean isModuleDisabled(ConnectedSystemDescriptor connectedSystemDescriptor) {
    // Inverted toggle: a version is kept only when its connected system template id is explicitly
    // enabled.
    return !featureToggles.isCstSdkPluginTemplateIdEnabled(connectedSystemDescriptor.getId());
  }

  protected ConnectedSystemDescriptor createConnectedSystemDescriptor(TemplateId csTemplateId,
      ModuleDescriptor moduleDescriptor,
      ConnectedSystemXml connectedSystemXml) {
    return ConnectedSystemDescriptor.builder()
        .templateId(csTemplateId)
        .getInfoFunction(getConnectedSystemInfoFunction(moduleDescriptor, connectedSystemXml))
        .build();
  }

  /**
   * Creates a list of integration descriptors based on the given requestPolicy. In the case where
   * `READ_AND_WRITE` is provided, this will create one read IT and one write IT. The id will be reflected
   * accordingly.
   *
   * @param connectedSystemTemplateId connected system template <br/>
   * @param integrationTemplateId     integration template id <br/>
   * @param supportsRYOW              whether the integration template supports RYOW <br/>
   * @param templateRequestPolicy     request policy for integration <br/>
   * @param integrationClass          the integration class <br/>
   * @return list of integration descriptors
   */
  protected List<IntegrationTemplateDescriptor> createIntegrationDescriptors(TemplateId connectedSystemTemplateId,
      TemplateId integrationTemplateId,
      String integrationTemplateKey,
      IntegrationTemplateRequestPolicy templateRequestPolicy,
      boolean supportsRYOW,
      Class<? extends IntegrationTemplate> integrationClass
  ) {
    // The shared builder holds the fields common to every descriptor made from this XML entry; the
    // policy step below sets the id, factory, write flag and info function for each descriptor.
    IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder = createIntegrationTemplateDescriptorBuilder(
        connectedSystemTemplateId, integrationTemplateId, supportsRYOW, integrationClass);
    List<IntegrationTemplateDescriptor> list = getIntegrationTemplateDescriptorsByRequestPolicy(
        integrationTemplateId, integrationTemplateKey, integrationClass, templateRequestPolicy, integrationTemplateDescriptorBuilder);
    return list;
  }

  protected ClientApiDescriptor createClientApiDescriptor(TemplateId connectedSystemTemplateId,
      TemplateId clientApiId,
      Class<? extends ClientApi> clientApiClass) {
    //the client api friendly name is encased in []. To get it, get the unqualified name (which is the last
    //part of the template id) and remove the [ and ] chars
    String clientApiKey = clientApiId.getUnqualifiedNameSegment();
    // Drops the first and last characters: an unqualified segment of [orders] gives orders. A
    // segment shorter than two characters makes substring throw StringIndexOutOfBoundsException.
    String clientApiKeyWithoutBrackets = clientApiKey.substring(1, clientApiKey.length() - 1);
    ClientApiDescriptor clientApiDescriptor = ClientApiDescriptor.builder()
        .templateId(clientApiId)
        .friendlyName(clientApiKeyWithoutBrackets)
        .connectedSystemTemplateId(connectedSystemTemplateId.getStringId())
        .clientApiSupplier(getTemplateSupplier(clientApiId, clientApiClass))
        .clientApiClassSupplier(() -> clientApiClass)
        .build();

    //validate that the friendly name is in our required format
    String friendlyName = clientApiDescriptor.friendlyName();
    // Validation runs on the built descriptor and throws out of the whole mapping: [orders-v2]
    // passes, while [order list] yields "order list", which fails because of the space, so no
    // descriptors are returned for the module.
    Matcher matcher = CLIENT_API_PATTERN.matcher(friendlyName);
    if (!matcher.matches()) {
      throw new RuntimeException(String.format(CLIENT_API_FRIENDLY_NAME_INVALID, clientApiClass.getSimpleName(), friendlyName));
    }

    return clientApiDescriptor;
  }

  protected ConnectedSystemTemplateDescriptor createConnectedSystemTemplateDescriptor(String cstKey,
      Class<? extends ConnectedSystemTemplate> cstClass) {
    ConnectedSystemTemplateDescriptor.AuthMode cstAuthMode;
    // OAuth is tested first, so a class implementing both OAuthConnectedSystemTemplate and
    // TestableConnectedSystemTemplate is recorded as OAUTH; a class implementing neither gets
    // NONE.
    if (OAuthConnectedSystemTemplate.class.isAssignableFrom(cstClass)) {
      cstAuthMode = ConnectedSystemTemplateDescriptor.AuthMode.OAUTH;
    } else if (TestableConnectedSystemTemplate.class.isAssignableFrom(cstClass)) {
      cstAuthMode = ConnectedSystemTemplateDescriptor.AuthMode.TESTABLE;
    } else {
      cstAuthMode = ConnectedSystemTemplateDescriptor.AuthMode.NONE;
    }

    return ConnectedSystemTemplateDescriptor.builder()
        .key(cstKey)
        .connectedSystemTemplateFactory(getTemplateSupplier(cstKey, cstClass))
        .authMode(cstAuthMode)
        .getInfoFunction(getConnectedSystemTemplateInfoFunction(cstKey, cstClass))
        .build();
  }

  /**
   * Return a function to lazily pull the info details for the given connected system template
   * The localizer of the class sbould be in the classloader of the osgi plugin
   */
  private Function<Locale, ConnectedSystemTemplateInfo> getConnectedSystemTemplateInfoFunction(String cstKey,
      Class<? extends ConnectedSystemTemplate> cstClass) {
    return locale -> {
      // Bound to the template class rather than the plugin class loader, so names resolve against
      // resources visible to that class.
      OsgiTemplateLocalizer osgiTemplateLocalizer = new OsgiTemplateLocalizer(cstClass, locale);
      return ConnectedSystemTemplateInfo.builder()
          .localizedName(osgiTemplateLocalizer.getName(cstKey))
          .localizedDescription(osgiTemplateLocalizer.getDescription(cstKey))
          .build();
    };
  }

  /**
   * Return a function to lazily pull the info details for the given integration template and local name extension.
   * The integration template name is built from the key and the given templateNameExtensionKey.
   */
  private Function<Locale, IntegrationTemplateInfo> getIntegrationInfoFunction(Class<? extends IntegrationTemplate> clazz, String key,
      TemplateNameExtensionKey templateNameExtensionKey
  ) {
    return locale -> {
      OsgiTemplateLocalizer osgiTemplateLocalizer = new OsgiTemplateLocalizer(clazz, locale);
      // The name goes through TemplateBaseLocalizer so the extension key is combined with the base
      // key, while the description below uses the bare key; read and write variants therefore
      // share one description.
      TemplateBaseLocalizer templateBaseLocalizer = new TemplateBaseLocalizer(osgiTemplateLocalizer);
      return IntegrationTemplateInfo.builder()
          .localizedName(templateBaseLocalizer.getFullName(key, templateNameExtensionKey))
          .localizedDescription(osgiTemplateLocalizer.getDescription(key))
          .build();
    };

  }

  private IntegrationTemplateDescriptorBuilder createIntegrationTemplateDescriptorBuilder(
      TemplateId connectedSystemTemplateId,
      TemplateId integrationTemplateId,
      boolean supportsRYOW,
      Class<? extends IntegrationTemplate> integrationClass
  ) {
    return IntegrationTemplateDescriptor.builder()
        .templateId(integrationTemplateId)
        .connectedSystemTemplateId(connectedSystemTemplateId)
        .supportsRYOW(supportsRYOW)
        .integrationTemplateFactory(getTemplateSupplier(integrationTemplateId, integrationClass))
        .integrationTemplateClassFactory(() -> integrationClass);
  }

  /**
   * @param integrationTemplateId     the integration template id
   * @param integrationTemplateKey    integration template key of connected system plugin xml
   * @param integrationClass          the integration class
   * @param templateRequestPolicyType the integration request policy
   * @param integrationTemplateDescriptorBuilder the builder the descriptors are built from
   * @return List with integration descriptors
   */
  private List<IntegrationTemplateDescriptor> getIntegrationTemplateDescriptorsByRequestPolicy(
      TemplateId integrationTemplateId,
      String integrationTemplateKey,
      Class<? extends IntegrationTemplate> integrationClass,
      IntegrationTemplateRequestPolicy templateRequestPolicyType,
      IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder
  ) {
    List<IntegrationTemplateDescriptor> list = new ArrayList<>();
    // Switching on a null policy throws NullPointerException before default is reached.
    switch (templateRequestPolicyType) {
      case READ:
      case WRITE:
        // Single-policy templates also get a postfixed id, so a READ-only entry ends up with the
        // same id as the read half of a READ_AND_WRITE entry with the same key.
        appendPluginPolicyTypeToIntegrationTemplateDescriptorBuilder(integrationClass, integrationTemplateId,
            integrationTemplateDescriptorBuilder, templateRequestPolicyType);
        // isWrite is true only for WRITE; the localized name gets no read or write suffix.
        list.add(integrationTemplateDescriptorBuilder
            .isWrite(IntegrationTemplateRequestPolicy.WRITE.equals(templateRequestPolicyType))
            .getInfoFunction(getIntegrationInfoFunction(integrationClass, integrationTemplateKey,
                TemplateNameExtensionKey.NO_EXTENSION)).build());
        break;
      case READ_AND_WRITE:
        /*
        * In the case of `READ_AND_WRITE` request policy, we will make 2 descriptors:
        * one descriptor for a read integration and one descriptor for a write integration.
        * They share the same integration class but have their own template ids.
        */
        TemplateId readIntegrationTemplateId = idGenerator.getPostfixIntegrationTemplateId(integrationTemplateId,
            IntegrationTemplateRequestPolicy.READ);
        // One builder serves both descriptors, so each half resets the id, factory, write flag and
        // info function before build; fields set earlier, such as supportsRYOW and the connected
        // system id, are shared by both.
        integrationTemplateDescriptorBuilder.isWrite(false)
            .templateId(readIntegrationTemplateId)
            .integrationTemplateFactory(getTemplateSupplier(readIntegrationTemplateId, integrationClass))
            .getInfoFunction(getIntegrationInfoFunction(integrationClass, integrationTemplateKey, TemplateNameExtensionKey.READ_EXTENSION));
        // The read descriptor is built before the builder is changed for write; building after the
        // write changes would give both entries the write settings.
        list.add(integrationTemplateDescriptorBuilder.build());
        TemplateId writeIntegrationTemplateId = idGenerator.getPostfixIntegrationTemplateId(integrationTemplateId,
            IntegrationTemplateRequestPolicy.WRITE);
        integrationTemplateDescriptorBuilder.isWrite(true)
            .templateId(writeIntegrationTemplateId)
            .integrationTemplateFactory(getTemplateSupplier(writeIntegrationTemplateId, integrationClass))
            .getInfoFunction(getIntegrationInfoFunction(integrationClass, integrationTemplateKey, TemplateNameExtensionKey.WRITE_EXTENSION));
        list.add(integrationTemplateDescriptorBuilder.build());
        break;
      default:
        // Reached by any policy constant other than READ, WRITE and READ_AND_WRITE.
        throw new IllegalStateException("Invalid Integration Request Policy provided");
    }
    return list;
  }

  private void appendPluginPolicyTypeToIntegrationTemplateDescriptorBuilder(
      Class<? extends IntegrationTemplate> integrationClass,
      TemplateId integrationTemplateId,
      IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder,
      IntegrationTemplateRequestPolicy requestPolicy) {
    // Reassigns only the local parameter; the postfixed id reaches the caller solely through the
    // builder.
    integrationTemplateId = idGenerator.getPostfixIntegrationTemplateId(integrationTemplateId, requestPolicy);
    integrationTemplateDescriptorBuilder
        .templateId(integrationTemplateId)
        .integrationTemplateFactory(getTemplateSupplier(integrationTemplateId, integrationClass));
  }

  /**
   * The returned supplier asks the factory again on every get(), so lookup failures surface at
   * first use rather than during mapping, and the cast to T is unchecked. This overload is keyed
   * by the raw connected system template key.
   */
  private <T> Supplier<T> getTemplateSupplier(String key, Class<? extends T> templateClass) {
    return () -> (T) templateSupplierFactory.getTemplateSupplier(key, templateClass).get();
  }

  private <T> Supplier<T> getTemplateSupplier(TemplateId templateId, Class<? extends T> templateClass) {
    // Same as the overload above but keyed by the template id's string form; used for integration
    // and client API templates.
    return () -> (T) templateSupplierFactory.getTemplateSupplier(templateId.getStringId(), templateClass).get();
  }
}
