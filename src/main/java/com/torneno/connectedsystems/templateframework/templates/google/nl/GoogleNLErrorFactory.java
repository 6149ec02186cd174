/*
 * Error factory for Natural Language that binds the shared parent factory to this template's
 * localizer in the given locale and to the service name.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.torneno.connectedsystems.templateframework.templates.google.GoogleIntegrationErrorFactory;

import java.util.Locale;

public class GoogleNLErrorFactory extends GoogleIntegrationErrorFactory {

    public GoogleNLErrorFactory(Locale locale) {
        super(new GoogleNLLocalizer(locale), "Google Natural Language");
    }
}
