package com.torneno.connectedsystems.templateframework.shared;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class for localizers.
 */
public abstract class BaseLocalizer {

    private static final String MISSING_KEY_FORMAT = "???%s???";

    // Presentation Bundles
    protected static final ResourceBundle emptyResourceBundle = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[0][];
        }
    };

    private ResourceBundle primaryResourceBundle;
    private ResourceBundle backupResourceBundle;

    // Presentation locales
    private final Locale locale;
    private final Locale backupLocale;

    // Presentation resource bundle keys
    private final String primaryBundleKey;
    private final String backupBundleKey;

    /**
     * Creates a new BaseLocalizer for the specified resource bundle name and locale.
     * @param resourceBundleKey the resource bundle basename, such as "com.example.MyAppResources"
     * @param locale the desired locale of the internationalized messages
     */
    protected BaseLocalizer(final String resourceBundleKey, final Locale locale) {
        this(resourceBundleKey, locale, null, null);
    }

    /**
     * Creates a new BaseLocalizer for the specified primary resource bundle name and primary locale, and a backup
     * resource bundle, which is used if the primary language doesn't contain the desired localized strings/messages.
     *
     * @param resourceBundleKey       the primary language resource bundle basename, such as "com.example.MyAppResources"
     * @param locale                  the primary desired locale of the internationalized messages
     * @param backupResourceBundleKey the backup (fallback) resource bundle basename, such as "com.example.MyAppResources"
     * @param backupLocale            the backup desired locale of the internationalized messages
     */
    protected BaseLocalizer(final String resourceBundleKey, final Locale locale, final String backupResourceBundleKey,
                            final Locale backupLocale) {
        this.locale = locale;
        this.backupLocale = backupLocale;
        this.primaryBundleKey = resourceBundleKey;
        this.backupBundleKey = backupResourceBundleKey;
    }

    /**
     * Returns the current locale being used for localization.
     *
     * @return the current locale being used for localization.
     */
    public Locale getLocale() {
        return locale;
    }

    private ResourceBundle getPrimaryResourceBundle() {
        // Loaded once and cached. An empty-bundle result is non-null, so a missing bundle is also
        // cached and never retried.
        if (primaryResourceBundle == null) {
            primaryResourceBundle = getBundle(primaryBundleKey, locale);
        }
        return primaryResourceBundle;
    }

    private ResourceBundle getBackupResourceBundle() {
        // With no backup key this always yields the empty bundle, so a key missing from the
        // primary bundle becomes the marker.
        if (backupBundleKey == null) {
            backupResourceBundle = emptyResourceBundle;
        } else if (backupResourceBundle == null) {
            backupResourceBundle = getBundle(backupBundleKey, backupLocale);
        }
        return backupResourceBundle;
    }

    private String getStringFromPrimaryBundle(String key) {
        String message = getPrimaryResourceBundle().getString(key);
        return message;
    }

    protected String formatText(String value, Object[] parameters) {
        // With no parameters the raw value is returned untouched. With parameters, MessageFormat
        // rules apply: for example "Found {0} items" with [3] gives "Found 3 items", and single
        // quotes act as escapes.
        if (parameters == null || parameters.length == 0) {
            return value;
        }

        MessageFormat mf = new MessageFormat(value);
        String text = mf.format(parameters);
        return text;
    }

    /**
     * For example, key "title" gives "???title???".
     */
    protected String getMissingKey(String key) {
        return String.format(MISSING_KEY_FORMAT, key);
    }

    protected ResourceBundle getBundle(final String basename, final Locale targetLocale) {
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(basename, targetLocale);
            // Only a bundle that exactly matches the requested locale is used; otherwise the empty bundle is
            // returned so lookups can fall back to the backup bundle.
        } catch (MissingResourceException e) {
            return emptyResourceBundle;
        }
        // ResourceBundle.getBundle may fall back to a parent or to the default locale. For
        // example, asking for fr_CA when only fr exists returns a bundle whose locale is fr, which
        // does not match, so the empty bundle is used.
        if (bundle != null && bundle.getLocale().equals(targetLocale)) {
            return bundle;
        }
        return emptyResourceBundle;
    }

    protected String getText(String key, Object... parameters) {
        String value;
        try {
            value = getStringFromPrimaryBundle(key);
        } catch (MissingResourceException e) {
            // Order: primary bundle first, then backup bundle, then the marker, so a lookup never
            // throws.
            try {
                value = getBackupResourceBundle().getString(key);
            } catch (MissingResourceException f) {
                // If the primary and backup messages can't be found, don't fail, but return some reasonable string.
                value = getMissingKey(key);
            }

        }
        // The marker also goes through formatting, so parameters are ignored unless the key itself
        // contains braces.
        return formatText(value, parameters);
    }

}
