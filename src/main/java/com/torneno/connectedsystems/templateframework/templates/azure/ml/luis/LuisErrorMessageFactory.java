/*
 * Turns exceptions from the flows served by getListAppDataErrors and getTestConnectionErrors into
 * lists of localized validation messages. Each entry point builds a function that maps an
 * HttpException's status code to one message and passes it to getValidationErrors. That method
 * handles the cases both flows share: one required-field message per missing key, the supplied
 * function for HTTP failures, and fixed texts for unknown-host and other I/O failures.
 * Test-connection texts come from resource keys combined from a common prefix, the caller's key
 * and a suffix.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.torneno.connectedsystems.templateframework.templates.shared.HttpErrorMessageLocalizer;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class LuisErrorMessageFactory extends HttpErrorMessageLocalizer {

    private static final String TEST_CONNECTION_PREFIX = "testConnection";
    private static final String TEST_CONNECTION_UNAUTHORIZED_SUFFIX = "unauthorizedMessage";
    private static final String TEST_CONNECTION_OTHER_HTTP_ERROR_SUFFIX = "otherHttpErrorMessage";
    private static final String INVALID_PROGRAMMATIC_CREDENTIALS_KEY = "invalidProgrammaticCredentials";
    private static final String PER_SECOND_LIMIT_EXCEEDED_KEY = "perSecondLimitExceeded";
    private static final String PER_MONTH_LIMIT_EXCEEDED_KEY = "perMonthLimitExceeded";
    private static final String PROXY_AUTHORIZATION_EXCEPTION = "proxyAuthenticationException";
    /**
     * Status code matched in getListAppDataErrors for the per-second limit; it is public, so other
     * classes can compare against it.
     */
    public static final int SC_EXCEED_PER_SECOND_LIMIT = 429;

    public LuisErrorMessageFactory(TemplateLocalizer templateLocalizer){
        super(templateLocalizer, LuisConstants.API_DISPLAY_NAME_FOR_ERRORS);
    }

    /**
     * 401 gives the invalid programmatic credentials message, 403 the per-month limit and 429 the
     * per-second limit; 407, 500 and 503 use the inherited proxy, server-error and
     * temporarily-down texts, and any other code gets the unrecognized-error message.
     */
    public List<String> getListAppDataErrors(Exception e) {
        Function<HttpException, String> httpErrorFunction = exception -> {
            switch (exception.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_UNAUTHORIZED:
                    return getRootValidation(INVALID_PROGRAMMATIC_CREDENTIALS_KEY);
                case HttpStatus.SC_FORBIDDEN:
                    return getRootValidation(PER_MONTH_LIMIT_EXCEEDED_KEY);
                case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                    return getProxyAuthenticationValidationMessage();
                case SC_EXCEED_PER_SECOND_LIMIT:
                    return getRootValidation(PER_SECOND_LIMIT_EXCEEDED_KEY);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    return getInternalServerErrorValidationMessage();
                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    return getServerTemporarilyDownValidationMessage();
                default:
                    return getUnrecognizedErrorException(exception);
            }
        };
        return getValidationErrors(e, httpErrorFunction);
    }

    /**
     * Only 401 and 407 get their own messages; every other status uses the other-HTTP-error text
     * with the response body passed as its argument. httpExceptionResourceKey chooses which family
     * of test-connection texts is used.
     */
    public List<String> getTestConnectionErrors(final Exception exception, String httpExceptionResourceKey) {
        Function<HttpException, String> httpErrorFunction = fe -> {
            if (fe.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return getTestConnectionUnauthorizedErrorMessage(httpExceptionResourceKey);
            } else if (fe.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                return getTestConnectionProxyAuthErrorMessage();
            } else {
                return getTestConnectionOtherHttpErrorMessage(httpExceptionResourceKey, fe.getBody());
            }
        };
        return getValidationErrors(exception, httpErrorFunction);
    }

    /**
     * UnknownHostException is checked before IOException because it is a subclass, so reversing
     * them would give the generic I/O message for a bad host. Any other type, including null, is
     * rethrown wrapped in a RuntimeException.
     */
    public List<String> getValidationErrors(final Exception exception, Function<HttpException, String> httpErrorFunction) {
        if (exception instanceof MissingFieldsException) {
            MissingFieldsException missingFieldsException = (MissingFieldsException) exception;
            List<String> errorMessages = new ArrayList<>();
            // An empty field list yields an empty message list.
            for (final String missingField : missingFieldsException.getFieldKeys()) {
                errorMessages.add(getRequiredMessage(missingField));
            }
            return errorMessages;
        } else if (exception instanceof HttpException) {
            HttpException httpException = (HttpException) exception;
            return Collections.singletonList(httpErrorFunction.apply(httpException));
        } else if (exception instanceof UnknownHostException) {
            return Collections.singletonList(getUnknownHostValidationMessage());
        } else if (exception instanceof IOException) {
            return Collections.singletonList(getIoExceptionValidationMessage());
        }
        throw new RuntimeException(exception);
    }

    /**
     * The key is built from testConnection, the caller's key and unauthorizedMessage, joined by
     * combineResourceKeyPieces.
     */
    public String getTestConnectionUnauthorizedErrorMessage(String resourceKey) {
        return templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(TEST_CONNECTION_PREFIX, resourceKey, TEST_CONNECTION_UNAUTHORIZED_SUFFIX));
    }

    public String getTestConnectionOtherHttpErrorMessage(String resourceKey, String errorMessage) {
        return templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(TEST_CONNECTION_PREFIX, resourceKey, TEST_CONNECTION_OTHER_HTTP_ERROR_SUFFIX), errorMessage);
    }

    /**
     * Uses only the prefix and the proxy piece, so the text is the same whatever resource key the
     * caller uses.
     */
    protected String getTestConnectionProxyAuthErrorMessage() {
        return templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(TEST_CONNECTION_PREFIX, PROXY_AUTHORIZATION_EXCEPTION));
    }
}
