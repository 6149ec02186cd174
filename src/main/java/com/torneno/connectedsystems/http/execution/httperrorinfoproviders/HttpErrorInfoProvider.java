package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Every provider turns an exception raised by an HTTP call into an HttpErrorInfo keyed by one of
 * these error codes.
 */
public interface HttpErrorInfoProvider {
  String AUTH_TYPE_BASIC = "Basic";
  String AUTH_TYPE_OAUTH = "OAuth";
  String AUTH_TYPE_BEARER = "Bearer";
  /**
   * Matched by exact, case-sensitive string against the 401 challenge type; a challenge type
   * outside this set leads to the API key or unsupported-authentication codes.
   */
  Set<String> SUPPORTED_AUTHENTICATION_TYPES = ImmutableSet.of(AUTH_TYPE_BASIC, AUTH_TYPE_OAUTH, AUTH_TYPE_BEARER);

  // Catch all error.
  String GENERAL_ERROR_CODE = "general";
  /**
   * Used when an unverified SSL peer presents the cloud certificate for a host outside the cloud
   * domain.
   */
  String TALSATRA_CLOUD_SPECIFIC_CODE = "talsatraCloudSpecific";
  // SSL specific errors
  String SSL_EXPIRED_CERTIFICATE_CODE = "sslExpired";
  String SSL_CERT_PATH_INVALID_CODE = "sslPathInvalid";
  // The connection to the server failed or timed out
  String REQUEST_TIMEOUT_CODE = "requestTimeout";
  // A host was not able to be resolved as IP
  String UNKNOWN_HOST_CODE = "unknownHost";
  // Status code received from server
  String PREFIX_HTTP_STATUS_CODE = "http";
  /**
   * The http401 codes below are picked by HttpUnauthorizedExceptionErrorInfoProvider from the
   * challenge type, the credential type and the chosen auth type.
   */
  String UNAUTHORIZED_NONE_CODE = "http401unauthenticated";
  String UNAUTHORIZED_INCORRECT_CODE = "http401incorrectAuthentication";
  String UNAUTHORIZED_MISMATCH_CODE = "http401mismatchAuthenticationType";
  String UNAUTHORIZED_UNSUPPORTED_CODE = "http401unsupportedAuthentication";
  String UNAUTHORIZED_API_CODE = "http401ApiUnauthorizedApiKey";
  String UNAUTHORIZED_OAUTH_INVALID_TOKEN = "http401OAuthInvalidToken";
  String UNAUTHORIZED_OAUTH_MISSING_TOKEN = "http401OAuthMissingToken";
  String UNAUTHORIZED_UNSPECIFIED_CODE = "http401unspecifiedAuthentication";
  String UNAUTHORIZED_AUTH_TYPE_BASIC_OR_NONE = "http401AuthTypeBasicOrNone";
  String DOCUMENT_NOT_VISIBLE_CODE = "documentNotVisible";
  String TOO_MANY_DOCUMENTS_CODE = "tooManyDocuments";
  String REQUEST_STREAM_TOO_LARGE_CODE = "streamTooLarge";
  String RESPONSE_STREAM_TOO_LARGE_CODE = "responseStreamTooLarge";
  String BINARY_RESPONSE_STREAM_TOO_LARGE = "binaryResponseStreamTooLarge";
  String BASE_64_RESPONSE_STREAM_TOO_LARGE = "base64ResponseStreamTooLarge";
  String DOCUMENT_FOLDER_VIEWER_PRIVILEGE_EXCEPTION = "DocumentFolderViewerPrivilegeException";
  String BINARY_DOCUMENT_GENERAL_CONTENT_EXCEPTION = "binaryDocumentGenericException";
  String INTEGRATION_CONFIGURED_TIMEOUT_EXCEPTION = "configuredTimeoutExceeded";
  String INTEGRATION_VIRUS_SCAN_FOUND_EXCEPTION = "virusFound";
  String CONNECTED_SYSTEM_INVALID_CREDENTIALS = "http404ConnectedSystem";

  /**
   * Get error info from an exception that was thrown when making an HTTP request
   *
   * @param endpoint  The endpoint that was being called
   * @param exception The exception that was thrown
   * @return Extracted error information
   */
  HttpErrorInfo getHttpErrorInfo(String endpoint, Exception exception);
}
