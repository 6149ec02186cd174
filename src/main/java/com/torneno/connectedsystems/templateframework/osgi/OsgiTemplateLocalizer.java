package com.torneno.connectedsystems.templateframework.osgi;

import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.TemplateScannerLocalizer;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OsgiTemplateLocalizer extends TemplateScannerLocalizer {

  private static final String BUNDLE_KEY = "resources";

  private final ClassLoader classLoader;

  public OsgiTemplateLocalizer(Class<?> clazz, Locale requestLocale) {
    super(BUNDLE_KEY, requestLocale);
    // Bundles are resolved through the template class's own loader, so each plugin's resources are
    // found inside that plugin.
    this.classLoader = clazz.getClassLoader();
  }

  public OsgiTemplateLocalizer(ClassLoader classLoader, Locale requestLocale) {
    super(BUNDLE_KEY, requestLocale);
    this.classLoader = classLoader;
  }

  @Override
  protected ResourceBundle getBundle(String basename, Locale targetLocale) {

    ResourceBundle bundle;
    try {
      bundle = getBundle(BUNDLE_KEY, targetLocale, classLoader);
    } catch (MissingResourceException e) {
      // A plugin with no resources bundle at all yields empty strings rather than an error.
      return emptyResourceBundle;
    }
    // The getBundle() method does an exact match against the targetLocale on the folder structure and
    // then following the closest match. For example, if the targetLocale is en_US, the getBundle()
    // method will try the following:
    // resources_en_US.properties
    // resources_en.properties
    // resources.properties
    // This means, if resources_en_US is not available, it falls back to the en language bundle,
    // which may not be what is intended, e.g. the targetLocale may be en_US, but getBundle()
    // returns the en bundle. Only an exact locale match is accepted here.

    if (bundle == null || !bundle.getLocale().equals(targetLocale)) {
      return emptyResourceBundle;
    }

    return bundle;
  }

  /**
   * Kept as a separate method so a subclass can replace the ResourceBundle lookup.
   */
  ResourceBundle getBundle(String baseName, Locale locale, ClassLoader classLoader) {
    return ResourceBundle.getBundle(baseName, locale, classLoader);
  }

}
