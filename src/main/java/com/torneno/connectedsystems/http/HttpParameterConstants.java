/*
 * Collects the string keys and fixed values used for HTTP integration and connected system
 * settings: request fields, authentication type names, result keys and configuration flags. Three
 * static methods return the default shared parameter keys with their matching default values, and
 * the default request parameter keys. The class only holds constants and cannot be instantiated.
 */
package com.torneno.connectedsystems.http;

/**
 * HTTP Plugin Parameter Constants
 */
public final class HttpParameterConstants {
    public static final String REACTION_KEY_PREFIX = "system.integration.";
    public static final String APPLICATION_JSON_TYPE = "application/json";

    /**
     * Private so the class is used only through its static members.
     */
    private HttpParameterConstants() { }

    public static final String URL_KEY = "url";
    public static final String BASE_URL_KEY = "baseUrl";

    public static final String AUTH_TYPE_KEY = "authType";
    public static final String AUTH_DETAILS_KEY = "authDetails";
    public static final String CONFIGURATION_DESCRIPTOR_KEY = "configurationDescriptor";

    /* SharedParameter Constants */
    public static final String AUTH_TYPE_NONE = "None";
    public static final String AUTH_TYPE_BASIC = "Basic";
    public static final String AUTH_TYPE_OAUTH_AUTHORIZATION_CODE = "OAuth 2.0";
    public static final String AUTH_TYPE_OAUTH_CLIENT_CREDENTIALS = "OAuth Client Credentials Grant";
    public static final String AUTH_TYPE_OAUTH_SAML_GRANT = "OAuth 2.0: SAML Bearer Assertion as Authorization Grant";
    /**
     * Same text as AUTH_TYPE_GOOGLE_SERVICE_ACCOUNT, so comparing a stored auth type against
     * either constant gives the same result.
     */
    public static final String AUTH_TYPE_OAUTH_GOOGLE_SERVICE_ACCOUNT = "Google Service Account";
    public static final String AUTH_TYPE_API_KEY = "API Key";

    public static final String AUTH_TYPE_GOOGLE_SERVICE_ACCOUNT = "Google Service Account";

    public static final String AUTH_TYPE_AWS_SIG_V4 = "AWS Signature V4";

    public static final String AUTH_TYPE_OPENID_CONNECT = "OpenID Connect";

    public static final String METHOD_KEY = "method";
    public static final String TIMEOUT_KEY = "timeout";
    public static final String HEADERS_KEY = "headers";
    /**
     * The query parameters are stored under "parameters", not under a name containing "query".
     */
    public static final String QUERY_PARAMETERS_KEY = "parameters";
    public static final String CONTENT_TYPE_KEY = "contentType";
    public static final String BODY_KEY = "body";

    // Keys for connected system functions
    public static final String SUCCESS_KEY = "success";
    public static final String RESULT_KEY = "result";
    public static final String ERROR_KEY = "error";

    public static final String CONNECTED_SYSTEM_KEY = "connectedSystem";
    public static final String JSON_SCHEMA_KEY = "jsonSchema";
    public static final String FLATTENED_JSON_SCHEMA_KEY = "flattenedJsonSchema";
    public static final String DISCOVERED_DOCUMENTS_KEY = "discoveredDocuments";
    public static final String BODY_PARSE_TYPE_KEY = "bodyParseType";
    public static final String SHOULD_RECEIVE_DOCUMENTS = "shouldReceiveDocuments";
    public static final String OVERRIDE_ERROR_HANDLING_KEY = "shouldOverrideErrorHandling";
    public static final String OPEN_API_DEFINITION_DOCUMENT = "definitionDocument";
    public static final String IS_INHERITED_URL_OPTION_SELECTED = "isInheritedUrlOptionSelected";

    public static final String RELATIVE_PATH = "relativePath";
    public static final String FIELD_NAME = "fieldName";
    public static final int MAX_URL_LENGTH = 2000;

    public static final String VERSION = "featureVersion";
    public static final String AUTOMATICALLY_CONVERT = "automaticallyConvert";

    // Configuration Keys
    public static final String REMOVE_NULL_OR_EMPTY_JSON_FIELDS = "removeNullOrEmptyJsonFields";
    public static final String IS_MULTIPART_EXPRESSION = "isMultipartExpression";
    public static final String EXCLUDE_NULL_HEADERS = "excludeNullHeaders";
    public static final String EXCLUDE_NULL_PARAMS = "excludeNullParams";

    /**
     * Parallel to getDefaultSharedParametersValues: entry i of the values belongs to key i here,
     * so both arrays must be changed together and keep the same length of four.
     */
    public static String[] getDefaultSharedParametersKeys() {
        return new String[]{URL_KEY, AUTH_TYPE_KEY, AUTH_DETAILS_KEY, IS_INHERITED_URL_OPTION_SELECTED};
    }

    public static Object[] getDefaultSharedParametersValues() {
        // Pairs up as url to "", authType to "None", authDetails to null and
        // isInheritedUrlOptionSelected to false; each call builds a new array, so callers may
        // change it freely.
        return new Object[]{"", AUTH_TYPE_NONE, null, false};
    }

    /**
     * Only keys are listed here, since no matching default values are given for request
     * parameters.
     */
    public static String[] getDefaultParametersKeys() {
        return new String[]{METHOD_KEY, CONTENT_TYPE_KEY, BODY_KEY, HEADERS_KEY, QUERY_PARAMETERS_KEY, VERSION, AUTOMATICALLY_CONVERT};
    }
}
