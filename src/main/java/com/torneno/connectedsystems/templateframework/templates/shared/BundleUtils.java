/*
 * Reads strings from resource bundles without throwing: failed lookups fall back to a ???key???
 * marker, and parameterized text is run through MessageFormat.
 */
package com.torneno.connectedsystems.templateframework.templates.shared;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *
 * Util class for getting resource bundle strings.
 *
 */
public final class BundleUtils {
    private static final String MISSING_KEY_WRAPPER = "???";

    private BundleUtils() {
    }

    public static ResourceBundle getBundle(String basename, Locale targetLocale) {
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(basename, targetLocale);
            // Rejects fallback bundles: asking for fr_CA when only fr exists loads a bundle whose
            // locale is fr, so null is returned instead.
            if (!resourceBundle.getLocale().equals(targetLocale)) {
                return null;
            }
            return resourceBundle;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getText(ResourceBundle resourceBundle, String key) {
        // A null bundle, which getBundle returns on failure, and a missing key both yield a marker
        // such as ???title??? for the key title.
        if (resourceBundle == null) {
            return getMissingKey(key);
        }

        String value;
        try {
            value = resourceBundle.getString(key);
        } catch (Exception e) {
            value = getMissingKey(key);
        }
        return value;
    }

    public static String getText(ResourceBundle resourceBundle, String key, Object... parameters) {
        String textFromBundle = getText(resourceBundle, key);
        // With no parameters the text is returned raw, so quotes and braces in it are not treated
        // as MessageFormat syntax.
        if (parameters == null || parameters.length == 0) {
            return textFromBundle;
        }
        MessageFormat mf = new MessageFormat(textFromBundle);
        return mf.format(parameters);
    }

    private static String getMissingKey(String key) {
        return MISSING_KEY_WRAPPER + key + MISSING_KEY_WRAPPER;
    }

}
