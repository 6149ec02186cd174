/*
 * Turns exceptions raised while serving the update endpoint, and Spring MVC errors such as an
 * unreadable body or unknown path, into JSON error responses. Each handler picks an
 * APIResponseMessage and, for most types, a message formatted from its error code. All of them
 * then call one writeResponse method. That method works out the uuid, logs the exception at debug
 * level and records failure metrics. It then chooses the message and error code and writes the
 * content type, status and serialized body straight to the servlet response. The shared
 * ObjectMapper and the static helpers keep no state between requests.
 */
package com.torneno.connectedsystems.v1.api;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateAPIException;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;
import com.torneno.connectedsystems.monitor.ConnectedSystemUpdateAPIMetricsHelper;
import com.torneno.connectedsystems.utils.APIResponseMessage;
import com.torneno.connectedsystems.v1.model.ConnectedSystemUpdateResponse;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StringUtils;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;

@RestControllerAdvice
public class ConnectedSystemUpdateAPIExceptionHandler extends ExceptionHandlerExceptionResolver {
    /**
     * Shared by all requests; Jackson's ObjectMapper can be used from many threads once it is
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemUpdateAPIExceptionHandler.class);
    /**
     * Has one placeholder for the uuid; SLF4J treats the extra exception argument passed after it
     * as the throwable and logs its stack trace.
     */
    public static final String LOG_MSG_LTRL = "Exception when updating connected system uuid [{}]";
    private static final String ERROR_TITLE = "An error has occurred";
    /**
     * Only this handler passes the exception's own ErrorCode, which then overrides the code of its
     * APIResponseMessage in the body.
     */
    @ExceptionHandler(ConnectedSystemUpdateRequestValidationException.class)
    public void handleConnectedSystemUpdateRequestValidationException(HttpServletRequest request, HttpServletResponse response, ConnectedSystemUpdateRequestValidationException ex) throws Exception {
        writeResponse(ex, ex.getApiResponse(), request, response, ex.getLocalizedMessage(), ex.getErrorCode());
    }

    /**
     * Uses the message of the exception's APIResponseMessage as the localized text, and that
     * value's own error code.
     */
    @ExceptionHandler(ConnectedSystemUpdateAPIException.class)
    public void handleConnectedSystemUpdateAPIException(HttpServletRequest request, HttpServletResponse response, ConnectedSystemUpdateAPIException ex) throws Exception {
        writeResponse(ex, ex.getApiResponse(), request, response, ex.getApiResponse().getMessage());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public void handleMessageNotReadableException(HttpServletRequest request, HttpServletResponse response, Exception ex) throws Exception {
        // The message is formatted from the REQUEST_MALFORMED error code with no arguments.
        writeResponse(ex, APIResponseMessage.REQUEST_MALFORMED, request, response, getMessageFromErrorCode(APIResponseMessage.REQUEST_MALFORMED.getErrorCode()));
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public void handleHttpMediaTypeNotSupportedException(HttpServletRequest request, HttpServletResponse response, HttpMediaTypeNotSupportedException ex) throws Exception {
        // The JSON media type string is passed as the format argument, so the message can name the
        // only accepted content type.
        writeResponse(ex, APIResponseMessage.CONTENT_TYPE_NOT_SUPPORTED, request, response, getMessageFromErrorCode(APIResponseMessage.CONTENT_TYPE_NOT_SUPPORTED.getErrorCode(), MediaType.APPLICATION_JSON_VALUE));
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public void handleHttpRequestMethodNotSupportedException(HttpServletRequest request, HttpServletResponse response, HttpRequestMethodNotSupportedException ex) throws Exception {
        // The request's own HTTP method is passed as the format argument so the message can name
        // it.
        writeResponse(ex, APIResponseMessage.INVALID_HTTP_METHOD, request, response, getMessageFromErrorCode(APIResponseMessage.INVALID_HTTP_METHOD.getErrorCode(), request.getMethod()));
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    public void handleNoHandlerFoundException(HttpServletRequest request, HttpServletResponse response, NoHandlerFoundException ex) throws Exception {
        writeResponse(ex, APIResponseMessage.INVALID_URI_PATH, request, response, getMessageFromErrorCode(APIResponseMessage.INVALID_URI_PATH.getErrorCode()));
    }

    /**
     * Spring chooses the closest matching handler, so this one only gets exceptions that none of
     * the more specific handlers above match. Passing null makes writeResponse fall back to
     * UPDATE_FAILED's plain message.
     */
    @ExceptionHandler(Exception.class)
    public void handleUnexpectedException(HttpServletRequest request, HttpServletResponse response, Exception ex) throws Exception {
        writeResponse(ex, APIResponseMessage.UPDATE_FAILED, request, response, null);
    }

    /**
     * Used by every handler except the validation one; the null error code makes writeResponse
     * take the code from the APIResponseMessage.
     */
    private void writeResponse(Exception ex, APIResponseMessage apiResponse, HttpServletRequest request, HttpServletResponse response, String localizedMessage) throws IOException {
        writeResponse(ex, apiResponse, request, response, localizedMessage, null);
    }

    private void writeResponse(Exception ex, APIResponseMessage apiResponse, HttpServletRequest request, HttpServletResponse response, String localizedMessage, ErrorCode errorCode) throws IOException {
        // An unmatched path has not reached the update endpoint, so its last segment is not read
        // as a uuid and the uuid stays blank.
        String uuid = ex instanceof NoHandlerFoundException ? "" : getUuid(request, ex);
        LOG.debug(LOG_MSG_LTRL, uuid, ex);
        // The ConnectedSystem is null unless the exception is one of the two connected-system
        // types; the status recorded is the one written below.
        ConnectedSystemUpdateAPIMetricsHelper.logFailureMetrics(uuid, getConnectedSystem(ex), apiResponse.getHttpCode());
        // A null or empty localized message falls back to the enum's message; for example, the
        // catch-all handler passes null and gets UPDATE_FAILED's text.
        String message = StringUtils.hasLength(localizedMessage) ? localizedMessage : apiResponse.getMessage();
        String errorCodeStr = errorCode != null ? errorCode.toString() : apiResponse.getErrorCode().toString();
        ConnectedSystemUpdateResponse updateResponse = new ConnectedSystemUpdateResponse(getRequestURI(), errorCodeStr, message, ERROR_TITLE);
        // Header and status are set before getWriter writes the body, because once the response is
        // committed, later header or status changes have no effect.
        response.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        response.setStatus(apiResponse.getHttpCode());
        response.getWriter().write(MAPPER.writeValueAsString(updateResponse));
    }

    private static String getRequestURI() {
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest().getRequestURI();
    }

    /**
     * Prefers the uuid of the ConnectedSystem carried by the exception, then falls back to the
     * last segment of the request path info.
     */
    @NotNull
    private static String getUuid(HttpServletRequest request, Exception exception) {
        String uuid = "";
        ConnectedSystem connectedSystem = getConnectedSystem(exception);
        if (connectedSystem != null) {
            uuid = connectedSystem.getUuid();
        }

        if (StringUtils.hasLength(uuid)) {
            return uuid;
        }

        // If the uuid can't be taken from the exception, parse it from the request path.
        String[] pathParts = request.getPathInfo().split("/");
        return pathParts[pathParts.length - 1];
    }

    /**
     * Returns null for any exception that is not one of the two connected-system exception types;
     * each check reads the system that the exception carries.
     */
    @Nullable
    private static ConnectedSystem getConnectedSystem(Exception exception) {
        ConnectedSystem connectedSystem = null;
        if (exception instanceof ConnectedSystemUpdateAPIException csException) {
            connectedSystem = csException.getConnectedSystem();
        }
        if (exception instanceof ConnectedSystemUpdateRequestValidationException validationException) {
            connectedSystem = validationException.getConnectedSystem();
        }
        return connectedSystem;
    }

    /**
     * Always formats with Locale.US, whatever locale the request asks for; the varargs fill the
     * error code's message placeholders in order.
     */
    private static String getMessageFromErrorCode(ErrorCode errorCode, Object... errorCodeArgs) {
        return errorCode.getMessage(new LocaleFormatter(Locale.US), errorCodeArgs);
    }
}
