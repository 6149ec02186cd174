// Stand-in for the platform: the maker's bootstrap library. Looks texts up in a resource bundle
// (properties file) for a locale, asking a fallback localizer for keys its bundle lacks; arguments
// are filled in with MessageFormat. A key found nowhere is returned as is.
package com.talsatra.bootstrap.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizer {
  private final Locale targetLocale;
  private final ResourceBundle bundle;
  private final Localizer fallback;

  public Localizer(Locale targetLocale, String bundleName) {
    this(targetLocale, bundleName, null);
  }

  public Localizer(Locale targetLocale, String bundleName, Localizer fallback) {
    this.targetLocale = targetLocale == null ? Locale.ROOT : targetLocale;
    this.bundle = load(bundleName, this.targetLocale);
    this.fallback = fallback;
  }

  private static ResourceBundle load(String bundleName, Locale locale) {
    try {
      return ResourceBundle.getBundle(bundleName, locale, Localizer.class.getClassLoader(),
          ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    } catch (MissingResourceException e) {
      return null;
    }
  }

  public Locale getTargetLocale() {
    return targetLocale;
  }

  public boolean hasText(String key) {
    return (bundle != null && bundle.containsKey(key)) || (fallback != null && fallback.hasText(key));
  }

  public String getText(String key, Object... args) {
    String pattern;
    if (bundle != null && bundle.containsKey(key)) {
      pattern = bundle.getString(key);
    } else if (fallback != null && fallback.hasText(key)) {
      return fallback.getText(key, args);
    } else {
      return key;
    }
    return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, targetLocale).format(args);
  }

  public String getTitle(String key, Object... args) {
    return getText(key + ".title", args);
  }

  public String getMessage(String key, Object... args) {
    return getText(key + ".message", args);
  }

  public String getDetail(String key, Object... args) {
    return getText(key + ".detail", args);
  }

  public String getDescription(String key, Object... args) {
    return getText(key + ".description", args);
  }

  public String getPlaceholder(String key, Object... args) {
    return getText(key + ".placeholder", args);
  }
}
