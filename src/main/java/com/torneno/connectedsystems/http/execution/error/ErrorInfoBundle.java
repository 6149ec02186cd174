/*
 * Looks up error title, message and guidance texts for one error code from a named resource
 * bundle. Texts are available in both a user locale and the US runtime locale. Keys come from
 * putting the code into fixed formats, so code general reads errorMessage.general.title.
 */
package com.torneno.connectedsystems.http.execution.error;

import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class ErrorInfoBundle {

    private static final String TITLE_KEY_FORMAT = "errorMessage.%s.title";
    private static final String MESSAGE_KEY_FORMAT = "errorMessage.%s.message";
    private static final String GUIDANCE_KEY_FORMAT = "errorMessage.%s.guidance";

    private final ResourceBundle userLocaleBundle;
    private final ResourceBundle runtimeBundle;
    private final String errorCode;

    public ErrorInfoBundle(String textBundle, Locale locale, String errorCode) {
        this.userLocaleBundle = BundleUtils.getBundle(textBundle, locale);
        Locale runtimeLocale = Locale.US;
        this.runtimeBundle = BundleUtils.getBundle(textBundle, runtimeLocale);
        this.errorCode = errorCode;
    }

    /**
     * Without a locale, the user-locale bundle is the same US bundle, so user and runtime texts
     * match.
     */
    public ErrorInfoBundle(String textBundle, String errorCode) {
        Locale runtimeLocale = Locale.US;
        this.runtimeBundle = BundleUtils.getBundle(textBundle, runtimeLocale);
        this.userLocaleBundle = this.runtimeBundle;
        this.errorCode = errorCode;
    }

    public String getTitle() {
        // ResourceBundle.getString throws MissingResourceException when the bundle has no title
        // key for this code.
        return userLocaleBundle.getString(String.format(TITLE_KEY_FORMAT, errorCode));
    }

    /**
     * The tokens go to BundleUtils.getText to fill placeholders in the message text.
     */
    public String getMessage(Object[] tokens) {
        return BundleUtils.getText(userLocaleBundle, String.format(MESSAGE_KEY_FORMAT, errorCode), tokens);
    }

    public String getGuidance(Object[] tokens) {
        return BundleUtils.getText(userLocaleBundle, String.format(GUIDANCE_KEY_FORMAT, errorCode), tokens);
    }

    /**
     * The runtime variants read the US bundle whatever locale was given to the first constructor.
     */
    public String getRuntimeTitle() {
        return runtimeBundle.getString(String.format(TITLE_KEY_FORMAT, errorCode));
    }

    public String getRuntimeMessage(Object[] tokens) {
        return BundleUtils.getText(runtimeBundle, String.format(MESSAGE_KEY_FORMAT, errorCode), tokens);
    }
}
