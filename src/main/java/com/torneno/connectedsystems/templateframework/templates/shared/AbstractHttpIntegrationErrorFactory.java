/*
 * Turns failures from HTTP-backed integrations into localized IntegrationError objects.
 * getIntegrationError dispatches on the exception type and, for HttpException, on the status code.
 * Each case goes to an overridable builder method, which resolves title, message and detail text
 * through the shared TemplateLocalizer and returns an unbuilt IntegrationErrorBuilder;
 * getIntegrationError then builds it. Status-code errors share one layout in which only the title
 * key varies, while message and detail carry the system name plus the status line or response
 * body. Simpler errors go through the buildErrorFromKey overloads, which pair a base key with
 * title and message suffixes.
 */
package com.torneno.connectedsystems.templateframework.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.templates.google.vision.DocumentSizeException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.apache.http.HttpStatus.SC_BAD_REQUEST;
import static org.apache.http.HttpStatus.SC_FORBIDDEN;
import static org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR;
import static org.apache.http.HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
import static org.apache.http.HttpStatus.SC_REQUEST_URI_TOO_LONG;
import static org.apache.http.HttpStatus.SC_SERVICE_UNAVAILABLE;
import static org.apache.http.HttpStatus.SC_UNAUTHORIZED;

/**
 * Shared error factory to use for all http errors.
 * Subclasses override the individual methods to alter the errors they produce.
 */
public abstract class AbstractHttpIntegrationErrorFactory {
    /**
     * Declared as a constant so the status switch can use 429 as a case label.
     */
    public static final int SC_TOO_MANY_REQUEST = 429;

    /**
     * Protected so subclasses can resolve their own keys; systemName is fixed at construction and
     * fills the system slot in messages.
     */
    protected TemplateLocalizer templateLocalizer;
    private String systemName;

    // errors suffixes
    private static final String ERROR_TITLE_SUFFIX = "title";
    private static final String ERROR_MESSAGE_SUFFIX = "message";
    protected static final String ERROR_DETAIL_SUFFIX = "detail";

    // HTTP exceptions
    public static final String HTTP_EXCEPTION_PREFIX = "httpException";
    /**
     * ioException, proxyAuthException and missingFieldsException are base keys for
     * buildErrorFromKey, which appends the title and message suffixes. The public status keys
     * below are instead title pieces joined to HTTP_EXCEPTION_PREFIX.
     */
    private static final String IO_EXCEPTION_KEY = "ioException";
    private static final String PROXY_AUTHENTICATION_EXCEPTION_KEY = "proxyAuthException";
    private static final String MISSING_FIELDS_EXCEPTION_KEY = "missingFieldsException";
    public static final String INTERNAL_SERVER_ERROR_KEY = "internalServerError";
    public static final String SERVER_TEMPORARILY_DOWN_KEY = "serverTemporarilyDown";
    public static final String UNRECOGNIZED_HTTP_EXCEPTION_KEY = "unrecognizedError";
    /**
     * Prefix for the three document-size texts, each resolved with its own suffix in
     * getDocumentSizeException.
     */
    public static final String SIZE_EXCEPTION_PREFIX = "documentSizeException";
    public static final String BAD_REQUEST_KEY = "badRequestError";
    public static final String INVALID_ENDPOINT_CREDENTIALS_KEY = "invalidEndpointCredentials";
    public static final String PERMISSION_DENIED = "permissionDenied";


    public AbstractHttpIntegrationErrorFactory(TemplateLocalizer templateLocalizer, String systemName) {
        this.templateLocalizer = templateLocalizer;
        this.systemName = systemName;
    }

    /**
     * Converts an exception into an integration error.
     * @param e exception that indicates non-success
     */
    public IntegrationError getIntegrationError(Exception e) {
        // Each branch below either assigns this or throws before build() is reached.
        IntegrationError.IntegrationErrorBuilder error = null;
        // The first matching instanceof wins; the field keys of a MissingFieldsException are
        // copied to an array for the varargs builder.
        if (e instanceof MissingFieldsException) {
            error = getMissingFieldsException(((MissingFieldsException) e).getFieldKeys().toArray(new String[0]));
        } else if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            // Each listed status goes to its own overridable method with a null context. For
            // example, 503 goes to getServerTemporarilyDownError, while 404, which is not listed,
            // falls to getUnrecognizedHttpError.
            switch(httpException.getStatusLine().getStatusCode()) {
                case SC_BAD_REQUEST: error = getBadRequestException(httpException,null); break;
                case SC_UNAUTHORIZED: error = getUnauthorizedError(httpException, null); break;
                case SC_FORBIDDEN: error = getForbiddenError(httpException, null); break;
                // 407 ignores the response and uses the fixed proxy-authentication texts.
                case SC_PROXY_AUTHENTICATION_REQUIRED: error = getProxyException(); break;
                case SC_REQUEST_URI_TOO_LONG: error = getRequestTooLongError(httpException, null); break;
                case SC_TOO_MANY_REQUEST: error = getTooManyRequestsError(httpException, null); break;
                case SC_INTERNAL_SERVER_ERROR: error = getInternalServerError(httpException,null); break;
                case SC_SERVICE_UNAVAILABLE: error = getServerTemporarilyDownError(httpException,null); break;
                default: error = getUnrecognizedHttpError(httpException);
            }
        } else if (e instanceof IOException) {
            // An IOException yields a fixed error whose title names the system.
            error = getIoException();
        } else if (e instanceof DocumentSizeException) {
            error = getDocumentSizeException((DocumentSizeException) e);
        } else {
            // Any other exception type is not converted; it is rethrown wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }

        return error.build();
    }


    /**
     * Builds the common status-code error. The title comes from HTTP_EXCEPTION_PREFIX plus the
     * given key, formatted with titleArgs, which callers in this class leave empty. The message
     * uses the prefix plus the message suffix with the system name and status line. The detail
     * uses the prefix plus the detail suffix with the system name and response body.
     */
    public IntegrationError.IntegrationErrorBuilder getHttpExceptionErrorBuilder(HttpException e, String key, Object... titleArgs) {
        IntegrationError.IntegrationErrorBuilder errorBuilder = new IntegrationError.IntegrationErrorBuilder();

        String title = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(HTTP_EXCEPTION_PREFIX, key), titleArgs);

        String message = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(HTTP_EXCEPTION_PREFIX, ERROR_MESSAGE_SUFFIX), this.systemName, e.getStatusLine().toString());
        String detail = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(HTTP_EXCEPTION_PREFIX, ERROR_DETAIL_SUFFIX),
                this.systemName, e.getBody());

        return errorBuilder.title(title)
                .message(message)
                .detail(detail);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getBadRequestException(HttpException httpException, Object context) {
        // Base versions ignore context, and getIntegrationError always passes null for it.
        return getHttpExceptionErrorBuilder(httpException, BAD_REQUEST_KEY);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getUnauthorizedError(HttpException httpException, Object context) {
        return getHttpExceptionErrorBuilder(httpException, INVALID_ENDPOINT_CREDENTIALS_KEY);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getForbiddenError(HttpException httpException, Object context) {
        return getHttpExceptionErrorBuilder(httpException, PERMISSION_DENIED);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getTooManyRequestsError(HttpException httpException, Object context) {
        // 429 and 414 have no title key of their own: by default both reuse the unrecognized-error
        // title unless a subclass overrides them.
        return getUnrecognizedHttpError(httpException);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getRequestTooLongError(HttpException httpException, Object context) {
        return getUnrecognizedHttpError(httpException);
    }

    /**
     * Maps each raw field key to its localized property label in input order, then joins the
     * labels with bare commas. For example, keys a and b with labels Name and Age give Name,Age.
     * That string is the only message argument, and the title takes none; an empty array gives an
     * empty string.
     */
    public IntegrationError.IntegrationErrorBuilder getMissingFieldsException(String... fieldKeys) {
        List<String> translatedKeyNames = Arrays.stream(fieldKeys)
                .map(templateLocalizer::getPropertyLabel)
                .collect(Collectors.toList());
        String concatenatedKeys = String.join(",", translatedKeyNames);
        return this.buildErrorFromKey(MISSING_FIELDS_EXCEPTION_KEY, new Object[]{}, new Object[]{concatenatedKeys});
    }

    public IntegrationError.IntegrationErrorBuilder getIoException() {
        // The system name is a title argument only; the message takes no arguments and no detail
        // is set.
        return this.buildErrorFromKey(IO_EXCEPTION_KEY, new Object[]{systemName});
    }

    public IntegrationError.IntegrationErrorBuilder getDocumentSizeException(DocumentSizeException e) {
        IntegrationError.IntegrationErrorBuilder errorBuilder = new IntegrationError.IntegrationErrorBuilder();

        // Title and message take no arguments; only the detail receives the original and encoded
        // sizes, in that order.
        String title = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(SIZE_EXCEPTION_PREFIX, ERROR_TITLE_SUFFIX));
        String message = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(SIZE_EXCEPTION_PREFIX, ERROR_MESSAGE_SUFFIX));
        String detail = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(SIZE_EXCEPTION_PREFIX, ERROR_DETAIL_SUFFIX),
                e.getOriginalFileSize(), e.getEncodedFileSize());

        return errorBuilder.title(title)
                .message(message)
                .detail(detail);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getProxyException() {
        // Fixed title and message with no arguments and no detail.
        return this.buildErrorFromKey(PROXY_AUTHENTICATION_EXCEPTION_KEY);
    }


    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getInternalServerError(HttpException e, Object context) {
        return getHttpExceptionErrorBuilder(e, INTERNAL_SERVER_ERROR_KEY);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getServerTemporarilyDownError(HttpException e, Object context) {
        return getHttpExceptionErrorBuilder(e, SERVER_TEMPORARILY_DOWN_KEY);
    }

    /* Override these methods to alter the title in the error message */
    protected IntegrationError.IntegrationErrorBuilder getUnrecognizedHttpError(HttpException e) {
        return getHttpExceptionErrorBuilder(e, UNRECOGNIZED_HTTP_EXCEPTION_KEY);
    }

    /**
     * Pulls in a simple error that only has a title and message with no arguments
     * @param key base message for error
     * @return an error built with the title and message for the key
     */
    private IntegrationError.IntegrationErrorBuilder buildErrorFromKey(String key) {
        return buildErrorFromKey(key, new Object[]{}, new Object[]{});
    }

    private IntegrationError.IntegrationErrorBuilder buildErrorFromKey(String key, Object[] titleArgs) {
        return buildErrorFromKey(key, titleArgs, new Object[]{});
    }

    private IntegrationError.IntegrationErrorBuilder buildErrorFromKey(String key, Object[] titleArgs, Object[] messageArgs) {
        // The shorter overloads fill in empty argument arrays and all route to the full form with
        // hasDetail false, so errors built through them never carry a detail.
        return buildErrorFromKey(key, false, titleArgs, messageArgs, new Object[]{});
    }

    /**
     * Package-private full form: title and message are always set from the key plus a suffix. The
     * detail is looked up and set only when hasDetail is true; otherwise detailArgs is ignored.
     */
    IntegrationError.IntegrationErrorBuilder buildErrorFromKey(String key, boolean hasDetail, Object[] titleArgs, Object[] messageArgs, Object[] detailArgs) {
        IntegrationError.IntegrationErrorBuilder errorBuilder = new IntegrationError.IntegrationErrorBuilder();

        String title = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(key, ERROR_TITLE_SUFFIX), titleArgs);
        errorBuilder.title(title);

        String message = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(key, ERROR_MESSAGE_SUFFIX), messageArgs);
        errorBuilder.message(message);

        if(hasDetail) {
            String detail = templateLocalizer.getText(TemplateLocalizer.combineResourceKeyPieces(key, ERROR_DETAIL_SUFFIX),
                    detailArgs);
            errorBuilder.detail(detail);
        }

        return errorBuilder;
    }
}
