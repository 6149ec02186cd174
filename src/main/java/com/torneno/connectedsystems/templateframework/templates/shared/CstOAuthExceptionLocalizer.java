/*
 * Converts OAuth token-service failures into localized IntegrationErrors for one connected system.
 * The constructor loads the system.oauth.error bundle for a locale and records the system's
 * localized name and whether its template is internal. getIntegrationError maps the exception code
 * to a base key, reads the title and message, and adds a detail for every code except the two
 * not-found codes. The detail for a refresh that returned an invalid token depends on the internal
 * flag; other details are formatted with the system name.
 */
package com.torneno.connectedsystems.templateframework.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;

import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class CstOAuthExceptionLocalizer {

    public static final String BUNDLE_RESOURCE_KEY = "system.oauth.error";

    public static final String TITLE_SUFFIX = ".title";
    public static final String MESSAGE_SUFFIX = ".message";
    public static final String DETAIL_SUFFIX = ".detail";

    /**
     * Static mapping from each of the four handled codes to its base key; lookups append .title,
     * .message or .detail to it.
     */
    private static Map<CstOAuthTokenServiceException.Code, String> errorCodeMap = new EnumMap<>(CstOAuthTokenServiceException.Code.class);

    static {
        errorCodeMap.put(CstOAuthTokenServiceException.Code.REFRESH_TOKEN_NOT_FOUND_CODE, "oauth.error.refreshTokenNotFound");
        errorCodeMap.put(CstOAuthTokenServiceException.Code.ACCESS_TOKEN_NOT_FOUND_CODE, "oauth.error.accessTokenNotFound");
        errorCodeMap.put(CstOAuthTokenServiceException.Code.REFRESH_RESULTED_IN_INVALID_TOKEN_CODE, "oauth.error.refreshToBadToken");
        errorCodeMap.put(CstOAuthTokenServiceException.Code.UNABLE_TO_REFRESH_TOKEN_CODE, "oauth.error.failedToRefreshToken");
    }

    private ResourceBundle bundle;
    private String csName;
    private boolean isInternalTemplate;

    public CstOAuthExceptionLocalizer(Locale locale, ConnectedSystemDescriptor templateDescriptor) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for the
        // base name, so construction fails in that case.
        bundle = ResourceBundle.getBundle(BUNDLE_RESOURCE_KEY, locale);
        csName = templateDescriptor.getInfo(locale).getLocalizedName();
        isInternalTemplate = templateDescriptor.isInternal();
    }

    public IntegrationError getIntegrationError(CstOAuthTokenServiceException e) {
        CstOAuthTokenServiceException.Code errorCode = e.getCode();
        String bundleKey = errorCodeMap.get(errorCode);
        // Fully qualified: this is the com.torneno.util BundleUtils, not the class of the same
        // name in this package.
        String title = com.torneno.util.BundleUtils.getText(bundle, bundleKey + TITLE_SUFFIX);
        String message = com.torneno.util.BundleUtils.getText(bundle, bundleKey + MESSAGE_SUFFIX);
        // Codes are compared against those of freshly created exceptions; a refresh-token or
        // access-token not-found code gives an error with title and message only.
        if (CstOAuthTokenServiceException.RefreshTokenNotFound().getCode().equals(errorCode)
                || CstOAuthTokenServiceException.AccessTokenNotFound().getCode().equals(errorCode)) {
            return IntegrationError.builder().title(title).message(message).build();
        } else {
            String detail = getDetailForError(errorCode, bundleKey);
            return IntegrationError.builder().title(title).message(message).detail(detail).build();
        }
    }

    private String getDetailForError(CstOAuthTokenServiceException.Code errorCode, String bundleKey) {
        // use a different detail key if the refresh resulted in an invalid token
        String detailkey = bundleKey + DETAIL_SUFFIX;
        if (CstOAuthTokenServiceException.RefreshResultedInvalidToken().getCode().equals(errorCode)) {
            // Yields, for example, oauth.error.refreshToBadToken.detail.internal for internal
            // templates and the .external variant otherwise; this text is not formatted with the
            // system name.
            String detailKeySuffix = isInternalTemplate ? ".internal" : ".external";
            return com.torneno.util.BundleUtils.getText(bundle, detailkey + detailKeySuffix);
        } else {
            String detail = com.torneno.util.BundleUtils.getText(bundle, detailkey);
            new MessageFormat(detail);
            // The {0} placeholder in the detail receives the localized connected-system name.
            detail = MessageFormat.format(detail, csName);
            return detail;
        }
    }
}
