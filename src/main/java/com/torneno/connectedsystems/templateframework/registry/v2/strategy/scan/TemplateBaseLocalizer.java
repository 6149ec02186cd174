package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiConnectedSystemModuleMapper;
import com.torneno.connectedsystems.templateframework.shared.BaseLocalizer;

/**
 * Localizes full template names by combining the template's name with an optional extension text
 * from the framework resources.
 */
public class TemplateBaseLocalizer extends BaseLocalizer {

  /**
   * Extension texts are looked up under the extension key plus this suffix. For example, key "foo"
   * is read as "foo.extension".
   */
  private static final String EXTENSION_SUFFIX = ".extension";

  private TemplateScannerLocalizer templateScannerLocalizer;

  public TemplateBaseLocalizer(TemplateScannerLocalizer templateScannerLocalizer) {
    // Extension texts come from the framework resources, in the same locale as the wrapped
    // template localizer. Base names come from the template localizer.
    super("data/com/torneno/connectedsystems/templateframework/resources", templateScannerLocalizer.getLocale());
    this.templateScannerLocalizer = templateScannerLocalizer;
  }

  /**
   * Provides the full name text based on the localized name of the template as well as the extension (if any)
   *
   * @param clazz integration template class
   * @param extensionKey to find the extension text
   * @return combination of the localized name and extension (if any)
   */
  public String getFullName(
      Class<? extends IntegrationTemplate> clazz,
      TemplateDescriptorFactoryBase.TemplateNameExtensionKey extensionKey) {

    final String localizedName = templateScannerLocalizer.getName(clazz);
    // When there is no extension, the plain localized name is returned and the framework resources
    // are never consulted.
    if (extensionKey == TemplateDescriptorFactoryBase.TemplateNameExtensionKey.NO_EXTENSION) {
      return localizedName;
    }

    // The localized name is passed to the extension text lookup, and the result of that lookup is
    // the full name.
    return getText(extensionKey.getKey() + EXTENSION_SUFFIX, localizedName);
  }

  /**
   * Provides the full name text based on the localized name for the key as well as the extension (if any)
   *
   * @param key to find the localized name
   * @param extensionKey to find the extension text
   * @return combination of the localized name and extension (if any)
   */
  public String getFullName(String key, OsgiConnectedSystemModuleMapper.TemplateNameExtensionKey extensionKey) {
    // This overload takes a key rather than a class. It compares against the OSGi mapper's own
    // NO_EXTENSION constant, a different enum from the one used by the class-based overload.
    final String localizedName = templateScannerLocalizer.getName(key);
    if (extensionKey == OsgiConnectedSystemModuleMapper.TemplateNameExtensionKey.NO_EXTENSION) {
      return localizedName;
    }

    return getText(extensionKey.getKey() + EXTENSION_SUFFIX, localizedName);
  }
}
