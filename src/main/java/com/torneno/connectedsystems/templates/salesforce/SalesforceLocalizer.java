/*
 * Loads this template's Designer text from a fixed resource bundle in the requested locale.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public class SalesforceLocalizer extends Localizer {
  public static final String TEXT_BUNDLE = "data/com/torneno/connectedsystems/templates/salesforce/resources";

  public SalesforceLocalizer(Locale targetLocale) {
      super(targetLocale, TEXT_BUNDLE);
  }
}
