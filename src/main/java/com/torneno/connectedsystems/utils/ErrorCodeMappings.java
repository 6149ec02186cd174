package com.torneno.connectedsystems.utils;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Map;

/**
 * Map representing the following mappings where we map the Internal Error Codes to the Connected System API Error Codes.
 *
 * CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE:CONNECTED_SYSTEM_API_INVALID_PROPERTY_CREATE
 * CONNECTED_SYSTEM_INVALID_URL:CONNECTED_SYSTEM_API_INVALID_URL
 * CONNECTED_SYSTEM_INVALID_VALUE_TOO_LONG:CONNECTED_SYSTEM_API_INVALID_VALUE_TOO_LONG
 * CONNECTED_SYSTEM_MISSING_PROPERTY_CREATE:CONNECTED_SYSTEM_API_MISSING_PROPERTY
 * CONNECTED_SYSTEM_INVALID_REGION:CONNECTED_SYSTEM_API_INVALID_REGION
 */
public final class ErrorCodeMappings {

    /**
     * Map.of builds an immutable map and fails at class initialisation if a key is repeated.
     */
    private static final Map<ErrorCode, ErrorCode> ERROR_CODE_MAP = Map.of(
            ErrorCode.CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE, ErrorCode.CONNECTED_SYSTEM_API_INVALID_PROPERTY_CREATE,
            ErrorCode.CONNECTED_SYSTEM_INVALID_URL, ErrorCode.CONNECTED_SYSTEM_API_INVALID_URL,
            ErrorCode.CONNECTED_SYSTEM_INVALID_VALUE_TOO_LONG, ErrorCode.CONNECTED_SYSTEM_API_INVALID_VALUE_TOO_LONG,
            ErrorCode.CONNECTED_SYSTEM_INVALID_REGION, ErrorCode.CONNECTED_SYSTEM_API_INVALID_REGION,
            ErrorCode.CONNECTED_SYSTEM_MISSING_PROPERTY_CREATE, ErrorCode.CONNECTED_SYSTEM_API_MISSING_PROPERTY
    );

    private ErrorCodeMappings() {
        //NOP
    }

    /**
     * Maps an internal error code to a Connected System API error code. If a mapping exists, the API error code is
     * returned; otherwise, the same error code is returned.
     *
     * @param createErrorCode internal error code
     * @return API error code if a mapping exists, otherwise the same error code is returned
     */
    public static ErrorCode getUpdateErrorCode(ErrorCode createErrorCode) {
        // Codes with no mapping are returned unchanged, for example CONNECTED_SYSTEM_NOT_FOUND. A
        // null argument throws NullPointerException, because maps from Map.of reject null lookups.
        return ERROR_CODE_MAP.getOrDefault(createErrorCode, createErrorCode);
    }
}
