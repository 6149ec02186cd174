/*
 * Supplies metadata for the OpenAPI connected system template: a fixed "OpenAPI" display name, a
 * description read from the "system.http.openapi.resources" bundle for the given locale, and a
 * single PNG logo. Like the HTTP template, it inherits throwing implementations of every other
 * operation.
 */
package com.torneno.connectedsystems.templateframework.templates;

import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class OpenApiConnectedSystemTemplate extends HttpBasedConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

    public static final String PLUGIN_ID = "system.http.openapi";

    @Override
    public LegacyConnectedSystemTemplateInfo getInfo(final Locale locale) {
        List<String> logoNames = Arrays.asList("obj_connected_system_openapi_logo80px.png");
        String openAPIDisplayName = "OpenAPI";
        ResourceBundle rb = BundleUtils.getBundle("system.http.openapi.resources", locale);

        String description = BundleUtils.getText(rb, "csInfo.description");
        // The logo list is wrapped as unmodifiable; the list from Arrays.asList alone would still
        // allow set() on its one element.
        LegacyConnectedSystemTemplateInfo templateInfo = new LegacyConnectedSystemTemplateInfo(PLUGIN_ID, openAPIDisplayName, description, Collections.unmodifiableList(logoNames));
        return templateInfo;
    }
}
