// Stand-in for the platform: the host's resource-bundle helper.
package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads the host's text bundles and formats their entries. A key the bundle lacks reads as
 * "???key???".
 */
public final class BundleUtils {
    private static final String CLASS_BUNDLE_PREFIX = "text.java.";

    private BundleUtils() {
    }

    /**
     * The bundle in the JVM's default locale.
     */
    public static ResourceBundle getBundle(String basename) {
        return getBundle(basename, Locale.getDefault());
    }

    public static ResourceBundle getBundle(String basename, Locale locale) {
        return ResourceBundle.getBundle(basename, locale);
    }

    /**
     * With parameters the text is a MessageFormat pattern; without, it is returned as stored.
     */
    public static String getText(ResourceBundle bundle, String key, Object... parameters) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            return "???" + key + "???";
        }
        if (parameters == null || parameters.length == 0) {
            return text;
        }
        return new MessageFormat(text, bundle.getLocale()).format(parameters);
    }

    /**
     * Reads the bundle that belongs to a class: "text.java." followed by the class's full name.
     */
    public static String getText(Class<?> owner, Locale locale, String key, Object... parameters) {
        return getText(getBundle(CLASS_BUNDLE_PREFIX + owner.getName(), locale), key, parameters);
    }
}
