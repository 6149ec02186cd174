/*
 * Builds error info for a failed HTTP integration call. It adds guidance text and a localized
 * detail string, drawn from the causing exception, to the title and message set by the shared
 * constructor. Guidance is assembled in the constructor: OAuth-specific next-steps text for the
 * exception's auth type comes first, then the guidance for the error code itself. Detail falls
 * back to a bundle's no-details text when no exception message is found. toIntegrationErrorCdt
 * exports the runtime title and message together with this detail.
 */
package com.torneno.connectedsystems.http.execution.error;

import com.torneno.connectedsystems.http.exception.HttpStatusCodeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class HttpErrorInfo extends AbstractIntegrationErrorInfo {

    public static final String TEXT_BUNDLE = "text.java.com.torneno.integrationdesigner.execution.error.HttpErrorInfo";
    /**
     * Bundle key read when no exception supplies a detail text.
     */
    private final static String NO_DETAILS_ERROR_MESSAGE = "errorMessage.noDetailsAvailable";

    /**
     * These are used as error codes for a second ErrorInfoBundle, so their text is read from keys
     * such as errorMessage.http4xxOAuthClientCredNextSteps.guidance.
     */
    static final String CLIENT_CRED_ADDED_GUIDANCE = "http4xxOAuthClientCredNextSteps";
    static final String AUTH_CODE_ADDED_GUIDANCE = "http4xxOAuthAuthCodeNextSteps";
    static final String SERVICE_ACCOUNT_ADDED_GUIDANCE = "http4xxOAuthServAccountNextSteps";

    private final String errorGuidance;
    private final Exception exception;
    private final String detail;

    /**
     * guidanceTokens and exception may be null; the shorter constructors pass null for whichever
     * they lack.
     */
    public HttpErrorInfo(final ServiceContext serviceContext, final String errorCode, final Object[] messageTokens, final Object[] guidanceTokens, Exception exception) {
        super(TEXT_BUNDLE, serviceContext, errorCode, messageTokens);
        StringBuilder sb = new StringBuilder();
        // A second bundle is opened here because the superclass does not keep its own, and the
        // guidance lives under the same error code.
        ErrorInfoBundle bundle = new ErrorInfoBundle(TEXT_BUNDLE, serviceContext.getLocale(), errorCode);
        // Runs before the code's own guidance is appended, so any OAuth steps lead the text.
        applyOAuthGuidanceIfApplicable(serviceContext, exception, sb);
        sb.append(bundle.getGuidance(guidanceTokens));
        this.errorGuidance = sb.toString();
        this.exception = exception;
        this.detail = getLocalizedDetail(exception, serviceContext.getLocale());
    }

    private void applyOAuthGuidanceIfApplicable(ServiceContext serviceContext, Exception exception,
            StringBuilder sb) {

        // Only HttpStatusCodeException carries an auth type; any other exception, including null,
        // adds nothing.
        if(!(exception instanceof HttpStatusCodeException)) { return; }

        String authTypeName = ((HttpStatusCodeException)exception).getAuthType();
        // Auth type names must match exactly, and any other name adds nothing; each branch reads
        // its guidance with no tokens.
        if("OAuth 2.0".equals(authTypeName)) {
            ErrorInfoBundle oAuthBundle = new ErrorInfoBundle(TEXT_BUNDLE, serviceContext.getLocale(), AUTH_CODE_ADDED_GUIDANCE);
            sb.append(oAuthBundle.getGuidance(null));
        } else if("OAuth Client Credentials Grant".equals(authTypeName)){
            ErrorInfoBundle oAuthBundle = new ErrorInfoBundle(TEXT_BUNDLE, serviceContext.getLocale(), CLIENT_CRED_ADDED_GUIDANCE);
            sb.append(oAuthBundle.getGuidance(null));
        } else if("Google Service Account".equals(authTypeName)){
            ErrorInfoBundle oAuthBundle = new ErrorInfoBundle(TEXT_BUNDLE, serviceContext.getLocale(), SERVICE_ACCOUNT_ADDED_GUIDANCE);
            sb.append(oAuthBundle.getGuidance(null));
        }
    }

    public HttpErrorInfo(final ServiceContext serviceContext, final String errorCode, final Object[] messageTokens, final Object[] guidanceTokens) {
        this(serviceContext, errorCode, messageTokens, guidanceTokens, null);
    }

    public HttpErrorInfo(final ServiceContext serviceContext, final String errorCode, final Object[] messageTokens, Exception exception) {
        this(serviceContext, errorCode, messageTokens, null, exception);
    }

    public HttpErrorInfo(final ServiceContext serviceContext, final String errorCode, final Object[] messageTokens) {
        this(serviceContext, errorCode, messageTokens, null, null);
    }

    @Override
    public String getErrorGuidance() {
        return errorGuidance;
    }

    public Exception getException() {
        return exception;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public Value toIntegrationErrorCdt() {
        // Pairs the runtime texts with the detail that was localized for the user's locale at
        // construction.
        return toRecord(getRuntimeErrorTitle(), getRuntimeErrorMessage(), detail);
    }

    /**
     * Talsatra exceptions supply locale-aware messages; others use getLocalizedMessage.
     */
    private String getLocalizedDetail(Exception exception, Locale locale) {
        String detail = null;
        if(exception instanceof TalsatraException) {
            detail = ((TalsatraException)exception).getLocalizedMessage(locale);
        } else if(exception instanceof TalsatraRuntimeException) {
            // The runtime exception is converted first so the same locale-aware message method can
            // be used.
            detail = ((TalsatraRuntimeException)exception).toTalsatraException().getLocalizedMessage(locale);
        } else if(exception != null) {
            detail = exception.getLocalizedMessage();
        }

        // Covers both a null exception and a null message; for example, the three-argument
        // constructor always ends up here.
        if(detail == null) {
            ResourceBundle noDetailsBundle = BundleUtils.getBundle(TEXT_BUNDLE, locale);
            detail = noDetailsBundle.getString(NO_DETAILS_ERROR_MESSAGE);
        }

        return detail;
    }
}
