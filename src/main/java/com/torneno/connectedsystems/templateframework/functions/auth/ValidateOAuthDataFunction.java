/*
 * Both URLs are checked independently through one shared validator. The first failing check for
 * each URL picks its message from OAuthUrlErrorLocalizer. Because neither check stops the other, a
 * single call reports errors for both URLs together.
 */
package com.torneno.connectedsystems.templateframework.functions.auth;

import com.torneno.connectedsystems.templateframework.functions.exceptions.OAuthUrlErrorLocalizer;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.util.FluentDictionary;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This function validates the OAuth data.
 * It verifies that the URLs are not null or empty, that they are valid according to {@link URI},
 * and that they use the http or https scheme.
 *
 * If both URLs are valid, a null dictionary is returned. Otherwise the result will be a dictionary in the format:
 * {
 *  authUrl: <error_msg> | null,
 *  tokenUrl: <error_msg> | null,
 *  invalid: true,
 *  error: true
 * }
 */
public class ValidateOAuthDataFunction extends Function {
    private static final long serialVersionUID = 1L;

    /**
     * Position of the OAuth data dictionary in the argument array.
     */
    private static final int OAUTH_DATA = 0;

    private static final String FN_NAME = "connectedsystems_validateOAuthData";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String AUTH_URL_KEY = "authUrl";
    private static final String TOKEN_URL_KEY = "tokenUrl";

    public static final String INVALID_KEY = "invalid";
    public static final String ERROR_KEY = "error";


    @Override
    public Value eval(final EvalPath evalPath, final Value[] v, TalsatraScriptContext con) throws ScriptException {
        // No arity check is made. The first argument must be a dictionary that holds both URL
        // keys, and each value is cast to String.
        Dictionary configData = (Dictionary) v[OAUTH_DATA].getValue();
        String tokenUrl = (String) configData.getValue(TOKEN_URL_KEY).getValue();
        String authUrl = (String) configData.getValue(AUTH_URL_KEY).getValue();

        // The localizer is built on each call from the script context's locale, so the messages
        // follow that locale.
        OAuthUrlErrorLocalizer localizer = new OAuthUrlErrorLocalizer(con.getLocale());
        // Both URLs are always validated, even when the first one fails.
        String authUrlValidations = validateAuthUrl(authUrl, localizer);
        String tokenUrlValidations = validateTokenUrl(tokenUrl, localizer);
        // The result is a typed null dictionary only when both checks return null. Otherwise both
        // URL keys are written, along with the two true flags.
        if (authUrlValidations == null && tokenUrlValidations == null) {
            return Type.DICTIONARY.nullValue();
        }
        return FluentDictionary.create()
                .put(AUTH_URL_KEY, Type.STRING.valueOf(authUrlValidations))
                .put(TOKEN_URL_KEY, Type.STRING.valueOf(tokenUrlValidations))
                .put(INVALID_KEY, Type.getBooleanValue(true))
                .put(ERROR_KEY, Type.getBooleanValue(true))
                .toValue();
    }

    private String validateAuthUrl(String authUrl, OAuthUrlErrorLocalizer localizer) {
        return validateURL(authUrl, localizer, OAuthUrlErrorLocalizer.OAuthUrlType.AUTH_URL);
    }

    private String validateTokenUrl(String tokenUrl, OAuthUrlErrorLocalizer localizer) {
        return validateURL(tokenUrl, localizer, OAuthUrlErrorLocalizer.OAuthUrlType.TOKEN_URL);
    }
    
    private String validateURL(String url, OAuthUrlErrorLocalizer localizer, OAuthUrlErrorLocalizer.OAuthUrlType urlType) {
        // The empty check runs first, so an empty string gets the empty message rather than a
        // parse or scheme message.
        if (Strings.isNullOrEmpty(url)) {
            return localizer.getEmptyError(urlType);
        }
        try {
            // Parsing rejects only syntax errors. A relative string such as "login" parses, and it
            // is then caught by the scheme check below.
            new URI(url);
        } catch (URISyntaxException e) {
            return localizer.getInvalidUrlError(urlType);
        }

        final String[] validSchemes = {"http://", "https://"};
        for (String scheme : validSchemes) {
            if(url.startsWith(scheme)) {
                // A null result means the URL passed every check.
                return null;
            }
        }
        return localizer.getInvalidSchemeError(urlType);
    }

}
