/*
 * Localizer that reads the salesforce resources bundle for a locale, built with a
 * SalesforceLocalizer for the same locale passed as its fallback.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public class SalesforceUpLocalizer extends Localizer {

  public static final String TEXT_BUNDLE = "com.torneno.connectedsystems.templates.salesforce.resources";

  public SalesforceUpLocalizer(Locale targetLocale, SalesforceLocalizer fallbackLocalizer) {
    super(targetLocale, TEXT_BUNDLE, fallbackLocalizer);
  }

  public static SalesforceUpLocalizer createInstance(Locale targetLocale) {
    return new SalesforceUpLocalizer(targetLocale, new SalesforceLocalizer(targetLocale));
  }
}
