/*
 * Binds TemplateLocalizer to the LUIS resource bundle, so callers supply only a locale.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

import java.util.Locale;

public final class LuisLocalizer extends TemplateLocalizer {

    public LuisLocalizer(Locale locale) {
        super(LuisConstants.BUNDLE_KEY, locale);
    }

}
