/*
 * Supplies metadata for the plain HTTP connected system template: its id, the fixed display name
 * "HTTP", a description localized for the given locale, and one default SVG logo. Every other
 * template operation comes from the base class and throws.
 */
package com.torneno.connectedsystems.templateframework.templates;

import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

public class HttpConnectedSystemTemplate extends HttpBasedConnectedSystemTemplate implements LegacyConnectedSystemTemplate {
    /**
     * This is the same id that ConnectedSystemTemplateLogoProvider uses when it is given no
     * template id.
     */
    public static final String PLUGIN_ID = "system.http";

    @Override
    public LegacyConnectedSystemTemplateInfo getInfo(final Locale locale) {
        // The description is the only localized field; the name and logo are fixed.
        ResourceBundle rb = BundleUtils.getBundle("system.http.resources", locale);

        String description = BundleUtils.getText(rb, "csInfo.description");

        LegacyConnectedSystemTemplateInfo templateInfo = new LegacyConnectedSystemTemplateInfo(PLUGIN_ID, "HTTP", description,
                Collections.singletonList("obj_connected_system_default_logo80px.svg"));
        return templateInfo;
    }
}
