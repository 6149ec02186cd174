package com.torneno.connectedsystems.templateframework.templates.shared;

import com.torneno.connectedsystems.templateframework.shared.BaseLocalizer;

import java.util.Locale;

/**
 * A Localizer implementation that is used for localizing templates. Called to localize text in PropertyDescriptors,
 * getInfo, and test connection.
 */
public class TemplateLocalizer extends BaseLocalizer {

  // Note: This is a shared bundle of localized resources provided by the TF to templates.
  private static final String SHARED_BUNDLE_KEY = "system.shared.resources";
  private static final String PROPERTY_LABEL_SUFFIX = "label";
  private static final String PROPERTY_INSTRUCTIONS_SUFFIX = "instructions";
  private static final String PROPERTY_DESCRIPTION_SUFFIX = "description";
  private static final String PROPERTY_PLACEHOLDER_SUFFIX = "placeholder";
  private static final String CS_INFO_DESCRIPTION_KEY = "csInfo.description";

  public TemplateLocalizer(String resourceBundleKey, Locale locale) {
    // The template's bundle and the shared bundle are both looked up with the same locale.
    super(resourceBundleKey, locale, SHARED_BUNDLE_KEY, locale);
  }

  public static String combineResourceKeyPieces(String... keyPieces) {
    // Joins with dots, e.g. ("host", "label") gives "host.label"; a single piece is returned
    // unchanged.
    return String.join(".", keyPieces);
  }

  /**
   * Localize PropertyDescriptor label.
   */
  public String getPropertyLabel(String key) {
    String resourceName = combineResourceKeyPieces(key, PROPERTY_LABEL_SUFFIX);
    return getText(resourceName);
  }

  /**
   * Localize PropertyDescriptor instructions.
   */
  public String getPropertyInstructions(String key, Object... parameters) {
    String resourceName = combineResourceKeyPieces(key, PROPERTY_INSTRUCTIONS_SUFFIX);
    // Only instructions pass format parameters through; the other getters call getText without
    // them.
    return getText(resourceName, parameters);
  }

  /**
   * Localize PropertyDescriptor description.
   */
  public String getPropertyDescription(String key) {
    String resourceName = combineResourceKeyPieces(key, PROPERTY_DESCRIPTION_SUFFIX);
    return getText(resourceName);
  }

  /**
   * Localize PropertyDescriptor placeholder.
   */
  public String getPropertyPlaceholder(String key) {
    String resourceName = combineResourceKeyPieces(key, PROPERTY_PLACEHOLDER_SUFFIX);
    return getText(resourceName);
  }

  /**
   * Localize CS description within getInfo.
   */
  public String getCsInfoDescription() {
    // With one piece the resource name is CS_INFO_DESCRIPTION_KEY itself.
    String resourceName = combineResourceKeyPieces(CS_INFO_DESCRIPTION_KEY);
    return getText(resourceName);
  }

  @Override
  public String getText(String key, Object... parameters) {
    return super.getText(key, parameters);
  }
}
