/*
 * Names the counter keys for OAuth 2.0 SAML bearer assertion grant events, built as dotted paths
 * under a shared connected systems prefix.
 */
package com.torneno.connectedsystems.monitoring;

public final class ConnectedSystemMetricsConstants {

    public static final String CONNECTED_SYSTEMS = "connectedSystems";
    public static final String SAML_BEARER_ASSERTION_GRANT = "oauthSamlBearerAssertionAsAuthGrant";

    /**
     * Each key is formatted once at class initialization as prefix.grant.phase.event, so this one
     * resolves to connectedSystems.oauthSamlBearerAssertionAsAuthGrant.login.tokenRequestSuccess.
     * Changing either base constant renames all six keys.
     */
    public static final String SBAF_LOGIN_TOKEN_REQUEST_SUCCESS = String.format("%s.%s.login.tokenRequestSuccess", CONNECTED_SYSTEMS, SAML_BEARER_ASSERTION_GRANT);
    public static final String SBAF_LOGIN_TOKEN_REQUEST_FAILURE = String.format("%s.%s.login.tokenRequestFailure", CONNECTED_SYSTEMS, SAML_BEARER_ASSERTION_GRANT);
    public static final String SBAF_TEST_TOKEN_REFRESH_SUCCESS = String.format("%s.%s.test.tokenRefreshSuccess", CONNECTED_SYSTEMS, SAML_BEARER_ASSERTION_GRANT);
    public static final String SBAF_TEST_TOKEN_REFRESH_FAILURE = String.format("%s.%s.test.tokenRefreshFailure", CONNECTED_SYSTEMS, SAML_BEARER_ASSERTION_GRANT);
    public static final String SBAF_RUNTIME_TOKEN_REFRESH_SUCCESS = String.format("%s.%s.runtime.tokenRefreshSuccess", CONNECTED_SYSTEMS, SAML_BEARER_ASSERTION_GRANT);
    public static final String SBAF_RUNTIME_TOKEN_REFRESH_FAILURE = String.format("%s.%s.runtime.tokenRefreshFailure", CONNECTED_SYSTEMS, SAML_BEARER_ASSERTION_GRANT);

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private ConnectedSystemMetricsConstants() {
    }


}
