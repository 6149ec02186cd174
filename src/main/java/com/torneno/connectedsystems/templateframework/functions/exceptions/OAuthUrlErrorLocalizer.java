package com.torneno.connectedsystems.templateframework.functions.exceptions;

import com.torneno.connectedsystems.templateframework.shared.BaseLocalizer;

import java.util.Locale;

public class OAuthUrlErrorLocalizer extends BaseLocalizer {

    /**
     * Each pattern's %s is filled with an OAuthUrlType key. For example, EMPTY with TOKEN_URL
     * gives "oauthUrlException.empty.tokenUrl".
     */
    public static final String OAUTH_URL_EXCEPTION_EMPTY = "oauthUrlException.empty.%s";
    public static final String OAUTH_URL_EXCEPTION_INVALID = "oauthUrlException.invalid.%s";
    public static final String OAUTH_URL_EXCEPTION_SCHEMA = "oauthUrlException.schema.%s";

    /**
     * These key strings become part of resource bundle keys. Renaming one means renaming every
     * matching bundle entry.
     */
    public enum OAuthUrlType {
        AUTH_URL("authUrl"),
        TOKEN_URL("tokenUrl");

        String key;
        OAuthUrlType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public OAuthUrlErrorLocalizer(Locale locale) {
        super("data/com/torneno/connectedsystems/templateframework/resources", locale);
    }

    /**
     * Create an error message for when the OAuth URL is empty
     * @param urlType type of the URL
     * @return error message
     */
    public String getEmptyError(OAuthUrlType urlType) {
        return getText((String.format(OAUTH_URL_EXCEPTION_EMPTY, urlType.getKey())));
    }

    /**
     * Create an error message for when the OAuth URL is invalid
     * @param urlType type of the URL
     * @return error message
     */
    public String getInvalidUrlError(OAuthUrlType urlType) {
        return getText((String.format(OAUTH_URL_EXCEPTION_INVALID, urlType.getKey())));
    }

    /**
     * Create an error message for when the OAuth URL scheme is invalid
     * @param urlType type of the URL
     * @return error message
     */
    public String getInvalidSchemeError(OAuthUrlType urlType) {
        return getText((String.format(OAUTH_URL_EXCEPTION_SCHEMA, urlType.getKey())));
    }
}
