/*
 * Gathers the string keys the OAuth code shares: a group of dotted toggle names and a group of
 * lower snake case error message context keys. The class is final and its only constructor is
 * private, so it cannot be instantiated or extended and serves only its static constants.
 */
package com.torneno.connectedsystems.http.oauth;

/**
 * Constants shared by the OAuth connected system code.
 */
public final class OAuthCommonUtils {
  /** Private constructor so that it is not instantiated */
  private OAuthCommonUtils() {}

  public static final String SAML_ASSERTION_AUTHZ_GRANT_FEATURE_TOGGLE_KEY =
      "ae.data-integrations.saml-bearer-assertion-authz-grant";

  public static final String CANADA_LIFE_FEATURE_TOGGLE_KEY = "ae.data-integrations.canada-life";

  /**
   * This value is the key above with a further segment, so the two are distinct strings and each
   * can be set on its own.
   */
  public static final String SAML_ASSERTION_AUTHZ_GRANT_GA_FEATURE_TOGGLE_KEY =
      "ae.data-integrations.saml-bearer-assertion-authz-grant.ga";

  public static final String CUSTOM_HEADERS_FEATURE_TOGGLE_KEY =
      "ae.data-integrations.sbaf-custom-headers";

  public static final String SBAF_AUTH_BUTTON_FEATURE_TOGGLE_KEY =
      "ae.identity-and-access-management.sbaf-authorize-button";

  public static final String CLIENT_CREDENTIALS_GRANT_ADDITIONAL_PARAMS_FEATURE_TOGGLE_KEY = "ae.integration-services.client-credentials-grant-additional-params";


  // SBAF error message context keys
  public static final String SBAF_INVALID_USER_ERR_MSG_KEY = "sbaf_invalid_user";
  /**
   * Changing one of these values changes the key every caller passes, while renaming the constant
   * changes no value.
   */
  public static final String SBAF_NO_SAML_ASSERTION_ERR_MSG_KEY = "sbaf_no_assertion_present";
  public static final String SBAF_TOKEN_PERSIST_ERR_MSG_KEY = "sbaf_token_persist_error";
  public static final String SBAF_UNEXPECTED_ERR_MSG_KEY = "sbaf_unexpected_error";
}
