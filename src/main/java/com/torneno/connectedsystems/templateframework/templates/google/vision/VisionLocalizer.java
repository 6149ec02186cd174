/*
 * Supplies Vision labels for a given locale from the system.google.vision.resources bundle,
 * including lookups for analysis types and image sources.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

import java.util.Locale;

public final class VisionLocalizer extends TemplateLocalizer {
    private static final String BUNDLE_KEY = "system.google.vision.resources";

    public VisionLocalizer(Locale locale) {
        super(BUNDLE_KEY, locale);
    }

    /**
     * Returns the property label stored under the enum value's key; getLocalizedImageSource works
     * the same way for ImageSource.
     */
    public String getLocalizedAnalysisType(AnalysisType analysisType) {
        return super.getPropertyLabel(analysisType.getKey());
    }

    public String getLocalizedImageSource(ImageSource imageSource) {
        return super.getPropertyLabel(imageSource.getKey());
    }
}
