/*
 * Supplies localized text for this package by passing the target locale and this package's bundle
 * path to the base Localizer.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public class BluePrismLocalizer extends Localizer {
    public static final String TEXT_BUNDLE = "data/com/torneno/connectedsystems/templates/blueprism/resources";
    public BluePrismLocalizer(Locale targetLocale) {
        super(targetLocale, TEXT_BUNDLE);
    }
}
