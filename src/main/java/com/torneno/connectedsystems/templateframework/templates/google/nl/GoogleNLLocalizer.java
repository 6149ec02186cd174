/*
 * Supplies locale-specific display text for the natural language template from one resource
 * bundle, turning language constants and input-type options into resource keys and reading their
 * text.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

import java.util.Locale;

/**
 * {@link TemplateLocalizer} implementation for Google Cloud Natural Language API
 */
public final class GoogleNLLocalizer extends TemplateLocalizer {

  /**
   * Bundle base name handed to TemplateLocalizer together with the locale.
   */
  private static final String BUNDLE_KEY = "system.google.nl.resources";

  public GoogleNLLocalizer(final Locale locale) {
    super(BUNDLE_KEY, locale);
  }

  public String getLanguage(final GoogleLanguage googleLanguage) {
    return getText(googleLanguage.getResourceKey());
  }

  public String getAnalysesText() {
    final String key = combineResourceKeyPieces("selectAnalyses", "value");
    return getText(key);
  }

  public String getPlainText() {
    final String plainText = getInputTypeKey("plainText");
    return getText(plainText);
  }

  public String getHtml() {
    final String html = getInputTypeKey("HTML");
    return getText(html);
  }

  /**
   * Joins "inputType" with the option name through combineResourceKeyPieces, so the plain text and
   * HTML labels share one key prefix.
   */
  private String getInputTypeKey(String key) {
    return combineResourceKeyPieces("inputType", key);
  }

}
