package com.torneno.connectedsystems;

public final class OAuthConstants {
  // Response fields
  public static final String STATE = "state";
  /**
   * The parameter name is "code", although the constant name says access code.
   */
  public static final String ACCESS_CODE = "code";
  public static final String ERROR = "error";
  public static final String ERROR_DESCRIPTION = "error_description";
  public static final String ERROR_URI = "error_uri";
  // Config Fields
  public static final String AUTH_URL_KEY = "authUrl";
  public static final String CLIENT_ID_KEY = "clientId";
  public static final String CLIENT_SECRET_KEY = "clientSecret";
  public static final String TOKEN_URL_KEY = "tokenUrl";
  public static final String REFRESH_TOKEN_URL_KEY = "refreshTokenUrl";
  public static final String SCOPE_KEY = "scope";
  public static final String HEADERS_KEY = "csCustomHeaders";
  public static final String HEADERS_NAME_KEY = "name";
  public static final String HEADERS_VALUE_KEY = "value";
  /**
   * These type labels are compared as whole strings, so any change in wording or case changes
   * which value matches.
   */
  public static final String OAUTH_AUTHORIZATION_CODE_TYPE = "OAuth 2.0";
  public static final String OAUTH_CLIENT_CREDENTIAL_TYPE = "OAuth Client Credentials Grant";
  public static final String OAUTH_SAML_GRANT_TYPE = "OAuth 2.0: SAML Bearer Assertion as Authorization Grant";
  public static final String OAUTH_GOOGLE_SERVICE_ACCOUNT_TYPE = "Google Service Account";
  public static final String SCS_ACCESS_TOKEN_KEY = "accessToken";
  // Values
  public static final String BEARER_AUTH_TYPE = "Bearer";
  public static final String AUTHORIZATION_KEY = "Authorization";
  // Errors
  public static final String NO_CODE_ERROR = "no_code";
  public static final String REQUEST_ERROR = "request_error";
  public static final String REQUEST_TIMEOUT = "request_timeout";
  public static final String BAD_RESPONSE_ERROR = "bad_response";
  public static final String UNAUTHORIZED_ERROR = "unauthorized";
  public static final String TOKEN_ERROR = "token_error";

  // Path
  public static final String CALLBACK_PATH = "/oauth/callback";

  public static final int TIMEOUT_SECONDS = 10;
  /**
   * This is in milliseconds, unlike TIMEOUT_SECONDS, so 1000 here is one second, a tenth of that
   * timeout.
   */
  public static final int EXECUTOR_SHUTDOWN_TIMEOUT_MILLISECONDS = 1000;

  /**
   * This is private so that the constants holder is never instantiated.
   */
  private OAuthConstants() {}
}
