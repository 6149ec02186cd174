/*
 * Looks up translate-integration field texts in the shared bundle by inserting a field key into
 * one of four patterns: label, description, instructions or placeholder. For example,
 * getPlaceholder("text") reads "translate.text.placeholder".
 */
package com.torneno.connectedsystems.templates.googletranslate;

import java.util.Locale;

public class TranslateConfigurationLocalizer extends GoogleTranslateLocalizer {

  private static final String LABEL = "translate.%s.label";

  private static final String INSTRUCTIONS = "translate.%s.instructions";

  private static final String PLACEHOLDER = "translate.%s.placeholder";


  private static final String DESCRIPTION = "translate.%s.description";

  public TranslateConfigurationLocalizer(Locale targetLocale) {
    super(targetLocale);
  }

  public String getLabel(String key) {
    // The key is inserted verbatim; a null key produces "translate.null.label".
    return getText(String.format(LABEL, key));
  }

  public String getDescription(String key) {
    return getText(String.format(DESCRIPTION, key));
  }

  public String getInstructions(String key) {
    return getText(String.format(INSTRUCTIONS, key));
  }

  public String getPlaceholder(String key) {
    return getText(String.format(PLACEHOLDER, key));
  }
}
