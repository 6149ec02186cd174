/*
 * Maps connection-test failures to localized errors through the shared Google test-connection
 * factory, using Vision messages and the service name Google Vision.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.torneno.connectedsystems.templateframework.templates.google.GoogleTestConnectionErrorFactory;

import java.util.Locale;

public class VisionTestConnectionErrorFactory extends GoogleTestConnectionErrorFactory {
    public VisionTestConnectionErrorFactory(Locale designerLocale) {
        super(new VisionLocalizer(designerLocale), "Google Vision");
    }
}
