/*
 * Looks up localized template names, descriptions and read or write extension labels, building
 * each key from a class's simple name or a given key plus a fixed suffix.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.torneno.connectedsystems.templateframework.shared.BaseLocalizer;

import java.util.Locale;

/**
 * Localizer for templates that are collected during classpath scanning
 */
public class TemplateScannerLocalizer extends BaseLocalizer {
  private static final String BUNDLE_SUFFIX = ".resources";
  private static final String NAME_SUFFIX = ".name";
  private static final String DESCRIPTION_SUFFIX = ".description";
  private static final String EXTENSION_SUFFIX = ".extension";

  /**
   * The bundle name is the given key plus ".resources"; for example, key "x" gives bundle
   * "x.resources", and that same bundle is also passed with Locale.US as the second bundle and
   * locale.
   */
  protected TemplateScannerLocalizer(String primaryResourceBundleKey, Locale locale) {
    super(primaryResourceBundleKey + BUNDLE_SUFFIX, locale,
        primaryResourceBundleKey + BUNDLE_SUFFIX, Locale.US);
  }

  /**
   * Class Foo gives key "Foo.name"; classes with the same simple name in different packages
   * therefore share one key.
   */
  public String getName(Class<?> clazz) {
    String nameKey = clazz.getSimpleName();
    return getText(nameKey + NAME_SUFFIX);
  }

  public String getDescription(Class<?> clazz) {
    String descKey = clazz.getSimpleName();
    return getText(descKey + DESCRIPTION_SUFFIX);
  }

  public String getName(String key) {
    return getText(key + NAME_SUFFIX);
  }

  public String getDescription(String key) {
    return getText(key + DESCRIPTION_SUFFIX);
  }

  /**
   * NO_EXTENSION returns its own key without any bundle lookup, while READ_EXTENSION looks up
   * "read.extension".
   */
  public String getExtension(TemplateDescriptorFactoryBase.TemplateNameExtensionKey templateNameExtensionKey) {
    if (templateNameExtensionKey == TemplateDescriptorFactoryBase.TemplateNameExtensionKey.NO_EXTENSION) {
      return TemplateDescriptorFactoryBase.TemplateNameExtensionKey.NO_EXTENSION.getKey();
    }
    return getText(templateNameExtensionKey.getKey() + EXTENSION_SUFFIX);
  }
}
