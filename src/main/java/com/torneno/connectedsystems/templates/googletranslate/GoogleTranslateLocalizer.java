/*
 * Localizer bound to the Google Translate resource bundle. Subclasses add key-building helpers but
 * share this bundle name and the locale passed in.
 */
package com.torneno.connectedsystems.templates.googletranslate;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public class GoogleTranslateLocalizer extends Localizer {
  private static final String TEXT_BUNDLE = "com.torneno.connectedsystems.templates.googletranslate.resources";

  public GoogleTranslateLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }
}
