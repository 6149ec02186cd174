/*
 * Reuses the shared Google test-connection error handling, supplying this template's localizer for
 * the given locale and "Google Natural Language" as the service name.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.torneno.connectedsystems.templateframework.templates.google.GoogleTestConnectionErrorFactory;

import java.util.Locale;

/**
 * Test connection errors for the Google NL integration
 */
public final class GoogleNLTestConnectionErrorFactory extends GoogleTestConnectionErrorFactory {

  public GoogleNLTestConnectionErrorFactory(final Locale locale) {
    super(new GoogleNLLocalizer(locale), "Google Natural Language");
  }

}
