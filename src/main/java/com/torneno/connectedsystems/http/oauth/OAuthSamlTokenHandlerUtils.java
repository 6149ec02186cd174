/*
 * Builds the OAuthConfiguration used for SAML bearer token requests from a connected system's
 * stored shared configuration. It reads client, URL, scope and custom header values from the
 * authDetails dictionary. It keeps no state and serves both the token handler and the
 * authorize-button manager.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;

import java.time.Duration;
import java.util.List;

/**
 * Util for {@link OAuthSamlTokenHandler} and {@link SbafCsAuthzButtonTokenManager}
 *
 */
public final class OAuthSamlTokenHandlerUtils {
    private OAuthSamlTokenHandlerUtils(){
    }

    public static OAuthConfiguration getOAuthConfiguration(ConnectedSystemData connectedSystemData) {
        // Both casts throw ClassCastException when the shared parameters or the authDetails entry
        // are not dictionaries, and callers catch that as a failure to read the configuration.
        Dictionary sharedConfigParams = (Dictionary) connectedSystemData.getSharedConfigParameters().getValue();
        Dictionary authDetails = (Dictionary) sharedConfigParams.get("authDetails").getValue();

        String clientId = (String) authDetails.getAtKey("clientId");
        String clientSecret = (String) authDetails.getAtKey("clientSecret");
        String tokenUrl = (String) authDetails.getAtKey("tokenUrl");
        String refreshTokenUrl = (String) authDetails.getAtKey("refreshTokenUrl");
        String scope = (String) authDetails.getAtKey("scope");
        List<CustomHeader> customHeaders = ConnectedSystemAuthUtil.extractCustomHeaders(authDetails);

        // Saving the token is always switched on, and the connection timeout is fixed at 10
        // seconds, which is 10000 ms after the toMillis conversion.
        return new OAuthConfiguration()
                .setCsUuid(connectedSystemData.getUuid())
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setScope(scope)
                .setTokenRequestUrl(tokenUrl)
                .setRefreshTokenRequestUrl(refreshTokenUrl)
                .setSaveToken(true)
                .setConnectionTimeoutInMs((int) Duration.ofSeconds(10).toMillis())
                .setHeaders(customHeaders);
    }
}
