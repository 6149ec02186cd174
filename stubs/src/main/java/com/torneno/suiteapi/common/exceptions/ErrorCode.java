// Stand-in for the platform: error codes with their message patterns (java.text.MessageFormat).
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
  AUTHZ_INSUFFICIENT_PRIVILEGES("The user does not have the privileges for this action."),
  CONNECTED_SYSTEM_API_INVALID_CONTENT_TYPE("The content type is not supported. Use {0}."),
  CONNECTED_SYSTEM_API_INVALID_HTTP_METHOD("The HTTP method {0} is not supported."),
  CONNECTED_SYSTEM_API_INVALID_PROPERTY_CREATE("The property {0} cannot be set."),
  CONNECTED_SYSTEM_API_INVALID_REGION("The region {0} is not valid."),
  CONNECTED_SYSTEM_API_INVALID_URI_PATH("The URI path is not valid."),
  CONNECTED_SYSTEM_API_INVALID_URL("The URL {0} is not valid."),
  CONNECTED_SYSTEM_API_INVALID_VALUE_FORMAT("The value of {1} has an invalid format: {2}."),
  CONNECTED_SYSTEM_API_INVALID_VALUE_TOO_LONG("The value of {0} is longer than {1} characters."),
  CONNECTED_SYSTEM_API_MALFORMED_REQUEST("The request is malformed."),
  CONNECTED_SYSTEM_API_MISSING_PROPERTY("The property {1} is missing: {2}."),
  CONNECTED_SYSTEM_GENERIC_MALFORMED_URL("The URL is malformed."),
  CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE("The property {0} cannot be set."),
  CONNECTED_SYSTEM_INVALID_REGION("The region {0} is not valid."),
  CONNECTED_SYSTEM_INVALID_URL("The URL {0} is not valid."),
  CONNECTED_SYSTEM_INVALID_VALUE_TOO_LONG("The value of {0} is longer than {1} characters."),
  CONNECTED_SYSTEM_MISSING_PROPERTY_CREATE("The property {0} is missing."),
  CONNECTED_SYSTEM_NOT_FOUND("The connected system {0} was not found."),
  CONNECTED_SYSTEM_READ_EXCEPTION("The connected system {0} could not be read."),
  CONNECTED_SYSTEM_SAVE_EXCEPTION("The connected system {0} could not be saved."),
  CSTF_INVALID_CAST_EXCEPTION("The value of type {0} cannot be cast to {1}."),
  EE_INVALID_VARIABLE("The variable {0} is not valid."),
  FEATURE_TOGGLED_OFF("The feature {0} is turned off."),
  GENERIC_ERROR("{0}"),
  GENERIC_RUNTIME_ERROR("An error occurred."),
  INSUFFICIENT_PRIVILEGES("The user does not have the privileges for this action."),
  INVALID_JSON_OBJECT("The text is not valid JSON: {0}"),
  OUTBOUND_INTEGRATION_MISSING_PROPERTY_CREATE("The property {0} is missing."),
  OUTBOUND_INTEGRATION_REQUEST_BODY_SIZE_THRESHOLD_EXCEEDED("The request body is larger than {0}."),
  OUTBOUND_INTEGRATION_RESPONSE_BODY_SIZE_THRESHOLD_EXCEEDED("The response body is larger than {0}."),
  OUTBOUND_INTEGRATION_UNABLE_TO_PROCESS_REQUEST_BODY("The request body could not be processed: {0}"),
  OUTBOUND_INTEGRATION_UNABLE_TO_PROCESS_RESPONSE_BODY("The response body could not be processed: {0}"),
  RULE_IMPORT_DUPLICATE_EXPRESSION("An expression named {0} already exists ({1}).");

  private final String pattern;

  ErrorCode(String pattern) {
    this.pattern = pattern;
  }

  public String getMessage(LocaleFormatter formatter, Object... args) {
    return formatter.format(pattern, args);
  }
}
