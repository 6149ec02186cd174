/*
 * Looks up localized framework messages and labels from a single resource bundle. Each public
 * getter maps to a fixed key and delegates to getText, which loads the bundle for the given locale
 * and formats the text through BundleUtils with any parameters. The class holds only constants and
 * static methods, and its private constructor prevents instances.
 */
package com.torneno.connectedsystems.templateframework;

import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Resources {
  /**
   * Base name resolved by ResourceBundle on the classpath; locale-specific variants are chosen by
   * the standard fallback rules.
   */
  public static final String TEXT_BUNDLE = "data/com/torneno/connectedsystems/templateframework/resources";
  public static final String CSTF_ERROR_MISSING_CONNECTED_SYSTEM_KEY = "cstf.error.missingConnectedSystem";
  public static final String CSTF_ERROR_DUPLICATE_KEY_EXCEPTION_MESSAGE = "cstf.error.duplicateKeyExceptionMessage";
  public static final String OUTBOUNDINTEGRATION_OPERATION_KEY = "outboundIntegration.operation.label";
  public static final String OUTBOUNDINTEGRATION_CONFIGURATION_KEY = "outboundIntegration.configuration.label";
  public static final String OUTBOUNDINTEGRATION_CONNECTED_SYSTEM_NAME_KEY = "outboundIntegration.connectedSystem.label";
  /**
   * Used as a prefix: the .title, .message and .detail suffixes below form three separate bundle
   * keys.
   */
  public static final String CSTF_REQUIRED_VALUE_IS_NULL_OR_EMPTY = "cstf.error.missingRequiredValue";
  public static final String CONNECTEDSYSTEM_CST_KEY = "connectedSystem.connectedSystemTemplateKey.label";

  private Resources() {
  }

  public static String getMissingConnectedSystemMessage(Locale locale) {
    return getText(locale, CSTF_ERROR_MISSING_CONNECTED_SYSTEM_KEY);
  }

  /**
   * keyList becomes the only format parameter passed to BundleUtils.getText for this key.
   */
  public static String getDuplicateKeyErrorMessage(String keyList, Locale locale) {
    return getText(locale, CSTF_ERROR_DUPLICATE_KEY_EXCEPTION_MESSAGE, keyList);
  }

  public static String getOutboundIntegrationOperationLabel(Locale locale) {return getText(locale, OUTBOUNDINTEGRATION_OPERATION_KEY);}

  public static String getConnectedSystemNameLabel(Locale locale) {return getText(locale, OUTBOUNDINTEGRATION_CONNECTED_SYSTEM_NAME_KEY);}

  public static String getOutboundintegrationConfigurationLabel(Locale locale) {return getText(locale, OUTBOUNDINTEGRATION_CONFIGURATION_KEY);}

  public static String getMissingRequiredValueTitle(Locale locale) {
    return getText(locale, CSTF_REQUIRED_VALUE_IS_NULL_OR_EMPTY + ".title");
  }

  public static String getMissingRequiredValueMessage(Locale locale, String keyList) {
    return getText(locale, CSTF_REQUIRED_VALUE_IS_NULL_OR_EMPTY + ".message", keyList);
  }

  public static String getMissingRequiredValueDetail(Locale locale) {
    return getText(locale, CSTF_REQUIRED_VALUE_IS_NULL_OR_EMPTY + ".detail");
  }

  public static String getConnectedSystemTemplateKeyLabel(Locale locale) {return getText(locale, CONNECTEDSYSTEM_CST_KEY);}

  /**
   * When a getter passes no parameters, the varargs array is empty rather than null.
   */
  private static String getText(Locale locale, String key, Object... parameters) {
    ResourceBundle bundle = getBundle(locale);
    String formattedMessage = BundleUtils.getText(bundle, key, parameters);
    return formattedMessage;
  }

  /**
   * ResourceBundle.getBundle caches loaded bundles, so calling it on every lookup does not reread
   * the file; a missing bundle throws MissingResourceException.
   */
  private static ResourceBundle getBundle(Locale locale) {
    return ResourceBundle.getBundle(TEXT_BUNDLE, locale);
  }
}
