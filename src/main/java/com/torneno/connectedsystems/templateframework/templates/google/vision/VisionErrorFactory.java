/*
 * Maps Vision integration failures to localized IntegrationErrors through the shared Google error
 * factory, using Vision messages and the service name Google Vision.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.torneno.connectedsystems.templateframework.templates.google.GoogleIntegrationErrorFactory;

import java.util.Locale;

public class VisionErrorFactory extends GoogleIntegrationErrorFactory {
    public VisionErrorFactory(Locale designerLocale) {
        super(new VisionLocalizer(designerLocale), "Google Vision");
    }
}
