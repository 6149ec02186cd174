/*
 * Enumerates the outcomes of the connected system update API. Each constant pairs a numeric HTTP
 * status with a platform ErrorCode and an optional fixed message, and the three getters return
 * these values unchanged.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * Quick reference for all response messages associated with the Connected System Update API.
 */
public enum APIResponseMessage {
    /**
     * SUCCESS is the only constant with a null error code, so getErrorCode() returns null for it
     * alone.
     */
    SUCCESS(HttpStatus.OK.value(), null, "Success"),
    INVALID_FIELD(HttpStatus.BAD_REQUEST.value(), ErrorCode.CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE,
            "Invalid customizable field name provided for connected system type"),
    CONN_SYS_NOT_FOUND(HttpStatus.BAD_REQUEST.value(), ErrorCode.CONNECTED_SYSTEM_NOT_FOUND,
            "Invalid UUID"),
    /**
     * The message is not literal text but the reason phrase of status 403, so it reads
     * "Forbidden".
     */
    FEATURE_NOT_ENABLED(HttpStatus.FORBIDDEN.value(), ErrorCode.FEATURE_TOGGLED_OFF, HttpStatus.FORBIDDEN.getReasonPhrase()),
    UPDATE_FAILED(HttpStatus.INTERNAL_SERVER_ERROR.value(), ErrorCode.CONNECTED_SYSTEM_SAVE_EXCEPTION,
            "Internal Server Error"),
    UNAUTHORIZED(HttpStatus.UNAUTHORIZED.value(),
            ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES,
            "Unauthorized. Please check if the service account has the required permissions and try again."),
    UPDATE_PARAMS_VALIDATION_FAILED(HttpStatus.BAD_REQUEST.value(), ErrorCode.CONNECTED_SYSTEM_GENERIC_MALFORMED_URL,
            "One or more values are invalid"),
    /**
     * This and the five constants after it pass a null message, so getMessage() returns null for
     * them and any text shown to the client must come from elsewhere.
     */
    REQUEST_MALFORMED(HttpStatus.BAD_REQUEST.value(), ErrorCode.CONNECTED_SYSTEM_API_MALFORMED_REQUEST, null),
    CONTENT_TYPE_NOT_SUPPORTED(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), ErrorCode.CONNECTED_SYSTEM_API_INVALID_CONTENT_TYPE, null),
    INVALID_URI_PATH(HttpStatus.NOT_FOUND.value(), ErrorCode.CONNECTED_SYSTEM_API_INVALID_URI_PATH, null),
    INVALID_HTTP_METHOD(HttpStatus.METHOD_NOT_ALLOWED.value(), ErrorCode.CONNECTED_SYSTEM_API_INVALID_HTTP_METHOD, null),
    INVALID_VALUE(HttpStatus.BAD_REQUEST.value(), ErrorCode.CONNECTED_SYSTEM_API_INVALID_VALUE_FORMAT, null),
    INVALID_VALUE_EMPTY(HttpStatus.BAD_REQUEST.value(), ErrorCode.CONNECTED_SYSTEM_API_MISSING_PROPERTY, null);

    /**
     * Holds the int taken from HttpStatus.value(), for example 400 for BAD_REQUEST or 415 for
     * UNSUPPORTED_MEDIA_TYPE.
     */
    private final int httpCode;
    private final ErrorCode errorCode;
    private final String message;

    APIResponseMessage(int httpCode, ErrorCode errorCode, @Nullable String message) {
        this.httpCode = httpCode;
        this.errorCode = errorCode;
        this.message = message;
    }


    public int getHttpCode() {
        return httpCode;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
