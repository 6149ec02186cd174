/*
 * Supplies LUIS-specific text for HTTP failures by overriding hooks of
 * AbstractHttpIntegrationErrorFactory, giving the request-too-long, too-many-requests, bad-request
 * and forbidden responses their own LUIS resource keys. A bad request is blamed on the spell-check
 * key only when spell check was requested and the LuisConnectionTester reports that key invalid.
 * Otherwise the superclass handling applies. Messages come from a LuisLocalizer for the given
 * locale.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.templates.shared.AbstractHttpIntegrationErrorFactory;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;

import java.util.Locale;

public class LuisIntegrationErrorFactory extends AbstractHttpIntegrationErrorFactory {

    public static final String BAD_SPELL_CHECK_CREDENTIALS_KEY = "badRequestWithSpellCheckError";
    public static final String QUERY_TOO_LONG_KEY = "queryTooLong";
    public static final String PER_SECOND_LIMIT_EXCEEDED_KEY = "perSecondLimitExceeded";
    public static final String PER_MONTH_LIMIT_EXCEEDED_KEY = "perMonthLimitExceeded";
    public static final String INVALID_ENDPOINT_CREDENTIALS_KEY = "invalidEndpointCredentials";

    /**
     * Boxed and may be null; getBadRequestException treats null as spell check off.
     */
    private Boolean useSpellCheck;
    private final LuisConnectionTester luisConnectionTester;

    public LuisIntegrationErrorFactory(Locale locale, Boolean useSpellCheck, LuisConnectionTester luisConnectionTester){
        super(new LuisLocalizer(locale), LuisConstants.API_DISPLAY_NAME_FOR_ERRORS);
        this.useSpellCheck = useSpellCheck;
        this.luisConnectionTester = luisConnectionTester;
    }

    @Override
    protected IntegrationError.IntegrationErrorBuilder getRequestTooLongError(HttpException exception, Object context) {
        return getHttpExceptionErrorBuilder(exception, QUERY_TOO_LONG_KEY);
    }

    @Override
    protected IntegrationError.IntegrationErrorBuilder getTooManyRequestsError(HttpException exception, Object context) {
        return getHttpExceptionErrorBuilder(exception, PER_SECOND_LIMIT_EXCEEDED_KEY, PER_SECOND_LIMIT_EXCEEDED_KEY);
    }

    @Override
    protected IntegrationError.IntegrationErrorBuilder getBadRequestException(HttpException exception, Object context) {
        // Because && short-circuits, the connection tester is asked about the spell-check key only
        // when useSpellCheck is non-null and true, so other bad requests make no extra check.
        if (useSpellCheck != null && useSpellCheck && !luisConnectionTester.spellCheckKeyIsValid()) {
            return getHttpExceptionErrorBuilder(exception, BAD_SPELL_CHECK_CREDENTIALS_KEY);
        }
        return super.getBadRequestException(exception, context);
    }

    @Override
    protected IntegrationError.IntegrationErrorBuilder getForbiddenError(HttpException exception, Object context) {
        return getHttpExceptionErrorBuilder(exception, PER_MONTH_LIMIT_EXCEEDED_KEY);
    }
}
