/*
 * Looks up detect-integration label text in the shared bundle by expanding a field key:
 * getLabel("text") reads "detect.text.label".
 */
package com.torneno.connectedsystems.templates.googletranslate;

import java.util.Locale;

public class DetectConfigurationLocalizer extends GoogleTranslateLocalizer {

  private static final String LABEL = "detect.%s.label";

  public DetectConfigurationLocalizer(Locale targetLocale) {
    super(targetLocale);
  }

  public String getLabel(String key) {
    return getText(String.format(LABEL, key));
  }
}
