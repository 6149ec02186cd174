/*
 * Localizes the Vision request and response diagnostic tabs by giving the shared Google
 * diagnostics localizer a Vision localizer for the locale.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.torneno.connectedsystems.templateframework.templates.google.GoogleDiagnosticsLocalizer;

import java.util.Locale;

public class VisionDiagnosticsLocalizer extends GoogleDiagnosticsLocalizer {
    public VisionDiagnosticsLocalizer(Locale locale) {
        super(new VisionLocalizer(locale));
    }
}
