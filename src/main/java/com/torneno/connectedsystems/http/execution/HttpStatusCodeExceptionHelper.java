/*
 * Turns a non-success HTTP status code into a thrown exception that carries a message key built
 * from the code, the status line and, for some codes, extra arguments such as a header value or
 * the request URI without its query string. throwHttpErrorException is the only public entry point
 * and each of its branches ends in a throw. Specific codes are tested before the 4xx and 5xx range
 * checks, so 401, 405, 407 and 503 get their own handling instead of the generic range keys. Codes
 * other than 305 that fall outside 400–599 end in HttpStatusGeneralException. All members are
 * static.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.exception.HttpStatusCodeException;
import com.torneno.connectedsystems.http.exception.HttpStatusGeneralException;
import com.torneno.connectedsystems.http.exception.HttpUnauthorizedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;

/**
 * Classifies and throws error exceptions based on http response code.
 */
@SuppressWarnings("checkstyle:designforextension")
public class HttpStatusCodeExceptionHelper {

    /**
     * Throws on every call, including one made from a subclass constructor, so no instance can be
     * created.
     */
    @SuppressWarnings("checkstyle:hideutilityclassconstructor")
    protected HttpStatusCodeExceptionHelper() {
        throw new UnsupportedOperationException();
    }

    public static final int USE_PROXY_CODE = 305;
    public static final int BAD_REQUEST_CODE = 400;
    public static final int UNAUTHORIZED_STATUS_CODE = 401;
    public static final int FORBIDDEN_CODE = 403;
    public static final int NOT_FOUND_CODE = 404;
    private static final int METHOD_NOT_ALLOWED_CODE = 405;
    private static final int PROXY_AUTHENTICATION_REQUIRED_CODE = 407;
    private static final int SERVICE_UNAVAILABLE_CODE = 503;


    public static void throwHttpErrorException(final HttpRequest request, final HttpResponse response, final String method, final int statusCode, String authType)
            throws HttpStatusCodeException, HttpStatusGeneralException {

        // The key is the code with an "http" prefix, e.g. 404 gives "http404"; the 4xx and 5xx
        // range branches ignore it and use fixed keys instead.
        String key = appendPrefixToKey(statusCode);

        String statusLine = response.getStatusLine().toString();

        // The stripped URI is passed only to the range branches and the 503 branch; the final
        // fallback message uses the full URI, query string included.
        String strippedQueryParametersURI = URIHelper.stripEndpointQueryParameters(request.getURI().toString());

        // Branch order matters: 400, 401, 403, 404, 405 and 407 are matched before the 400–499
        // range, e.g. 418 reaches the range branch and gets "http4xx", and 503 is matched before
        // the 500–599 range, so 502 gets "http5xx".
        if (statusCode == USE_PROXY_CODE) {
            throwHttpStatusCode305Exception(response, key, statusLine);
        } else if (statusCode == BAD_REQUEST_CODE || statusCode == FORBIDDEN_CODE || statusCode == NOT_FOUND_CODE) {
            throw new HttpStatusCodeException(key, statusLine, authType);

        } else if (statusCode == UNAUTHORIZED_STATUS_CODE) {
            throwUnauthorized401Exception(request, response, statusCode, statusLine, authType);

        } else if (statusCode == METHOD_NOT_ALLOWED_CODE) {
            throwHttpStatusCode405Exception(response, method, key, statusLine);

        } else if (statusCode == PROXY_AUTHENTICATION_REQUIRED_CODE) {
            throwHttpStatusCode407Exception(request, key, statusLine);

        } else if (isBetween(statusCode, 400, 500)) {
            throwHttpStatusCode4xxException(statusLine, strippedQueryParametersURI);

        } else if (statusCode == SERVICE_UNAVAILABLE_CODE) {
            throw new HttpStatusCodeException(key, statusLine, new String[]{strippedQueryParametersURI});

        } else if (isBetween(statusCode, 500, 600)) {
            throwHttpStatusCode5xxException(statusLine, strippedQueryParametersURI);

        } else {
            // Reached for codes such as 302 or 600 that match neither a specific code nor either
            // range.
            throw new HttpStatusGeneralException("HTTP error connecting to " + request.getURI().toString(), response.getStatusLine().toString());
        }
    }

    /**
     * Lets getHeaderValue take both the request and the response through method references, since
     * each offers getHeaders(String).
     */
    private interface HttpMessage {
        Header[] getHeaders(String header);
    }

    private static String getHeaderValue(HttpMessage httpMessage, String headerName) {
        Header[] headers = httpMessage.getHeaders(headerName);
        // Returns the first matching header's value, or an empty string when there is none;
        // callers treat an empty value the same as a missing header.
        return (headers == null || headers.length < 1) ? "" : headers[0].getValue();
    }

    private static String appendPrefixToKey(int statusCode) {
        return "http" + statusCode;
    }

    private static boolean isBetween(int number, int lower, int upper) {
        // The lower bound is inclusive and the upper bound exclusive, so 500 fails the 4xx test
        // and falls to the 5xx test.
        return number >= lower && number < upper;
    }

    private static void throwHttpStatusCode305Exception(HttpResponse response, String key, String statusLine) throws HttpStatusCodeException {

        String locationHeaderValue = getHeaderValue(response::getHeaders, "Location");

        // Without a Location header the key stays "http305" with no arguments; with one it becomes
        // "http305withLocation" and the location is passed as the argument.
        if (locationHeaderValue.isEmpty()) {
            throw new HttpStatusCodeException(key, statusLine);
        }
        key = key + "withLocation";
        throw new HttpStatusCodeException(key, statusLine, new String[]{locationHeaderValue});

    }

    private static void throwUnauthorized401Exception(HttpRequest request, HttpResponse response, int statusCode, String statusLine, String authType) throws HttpUnauthorizedException {

        CredentialsProvider credentialsProvider = request.getCredentialsProvider();

        // Both header values are empty strings when absent; together with the credentials provider
        // they let the exception describe what was sent and what the server asked for.
        String credentialHeaderValue = getHeaderValue(request::getHeaders, "Authorization");
        String challengeHeaderValue = getHeaderValue(response::getHeaders, "WWW-Authenticate");

        // The key is rebuilt from the status code here, which gives the same "http401" that the
        // caller computed.
        throw new HttpUnauthorizedException(appendPrefixToKey(statusCode), statusLine, credentialsProvider, credentialHeaderValue, challengeHeaderValue, authType);

    }

    private static void throwHttpStatusCode405Exception(HttpResponse response, String method, String key, String statusLine) throws HttpStatusCodeException {

        String allowHeaderValue = getHeaderValue(response::getHeaders, "Allow");

        // Without an Allow header only the request method is passed under "http405"; with one the
        // key becomes "http405withSupportedMethods" and the allowed methods follow the method.
        if (allowHeaderValue.isEmpty()) {
            throw new HttpStatusCodeException(key, statusLine, new String[]{method});
        }
        key = key + "withSupportedMethods";

        throw new HttpStatusCodeException(key, statusLine, new String[]{method, allowHeaderValue});
    }

    private static void throwHttpStatusCode407Exception(HttpRequest request, String key, String statusLine) throws HttpStatusCodeException {
        // Gives "http407invalidCredentials" when proxy authentication was enabled on the request,
        // otherwise "http407authRequired".
        if (request.isProxyAuthEnabled()) {
            key = key + "invalidCredentials";
        } else {
            key = key + "authRequired";
        }

        throw new HttpStatusCodeException(key, statusLine);
    }

    private static void throwHttpStatusCode4xxException(String statusLine, String strippedQueryParametersURI) throws HttpStatusCodeException {

        // A fixed key, so the exact code appears only in the status line, not in the key.
        String key = "http4xx";
        throw new HttpStatusCodeException(key, statusLine, new String[]{strippedQueryParametersURI});
    }

    private static void throwHttpStatusCode5xxException(String statusLine, String strippedQueryParametersURI) throws HttpStatusCodeException {
        String key = "http5xx";
        throw new HttpStatusCodeException(key, statusLine, new String[]{strippedQueryParametersURI});
    }
}
