/*
 * Reaction that stores the token obtained during an OAuth configuration test on a connected
 * system. activate takes the system uuid, a response key and three flow flags. It derives a test
 * id, looks up the stored test response in the validation store and, if that response has no
 * error, persists the token through the external system service in one of three ways chosen by the
 * flags. It returns TRUE only when something was persisted.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.common.net.URI;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Optional;

public class ConnectedSystemPersistOAuthTokenReactionFunction implements ReactionFunction {

    private static final String OAUTH_PERSIST_REACTION_KEY = "system.connectedSystem.persistOauthToken";
    private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
    private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

    public ConnectedSystemPersistOAuthTokenReactionFunction(
            ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
            OAuthConfigurationValidationStore oAuthConfigurationValidationStore
    ) {
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
    }

    @Override
    public String getKey() {
        return OAUTH_PERSIST_REACTION_KEY;
    }

    @Override
    public Value activate(Value[] value) {
        // Exactly five arguments: uuid, response key, then the client-credentials, service-account
        // and SAML flags.
        ParameterCountException.check(value, 5, 5);
        String uuid = (String) value[0].getValue();
        String responseKey = (String) value[1].getValue();
        // Each flag is true only when its value equals BOOLEAN_TRUE; any other value counts as
        // false.
        boolean isClientCredentials = Constants.BOOLEAN_TRUE.equals(value[2].getValue());
        boolean isGSA = Constants.BOOLEAN_TRUE.equals(value[3].getValue());
        boolean isOAuthSaml = Constants.BOOLEAN_TRUE.equals(value[4].getValue());
        // A missing uuid is an error, whereas a missing response key just means there is nothing
        // to persist, so FALSE.
        if (Strings.isNullOrEmpty(uuid)) {
            throw new IllegalArgumentException("connectedSystemUuid cannot be null or empty");
        }
        if (Strings.isNullOrEmpty(responseKey)) {
            return Value.FALSE;
        }
        String testId = getTestId(responseKey, isClientCredentials, isGSA, isOAuthSaml);
        Optional<OAuthTokenResponse> response = oAuthConfigurationValidationStore.getTestResponse(testId);
        if (response.isPresent()) {
            OAuthTokenResponse oAuthTokenResponse = response.get();
            String accessToken = oAuthTokenResponse.getAccessToken();
            String expiresIn = oAuthTokenResponse.getExpiresIn();
            String refreshToken = oAuthTokenResponse.getRefreshToken();
            // A stored response that carries an error is not persisted and falls through to FALSE.
            if (Strings.isNullOrEmpty(oAuthTokenResponse.getError())) {
                try {
                    // Client credentials is tested first, so if it and the service-account flag
                    // are both set, only the system token is stored. The service-account branch
                    // also stores the expiry. Every other case, SAML included, stores access
                    // token, expiry and refresh token together.
                    if (isClientCredentials) {
                        connectedSystemExternalSystemService.persistSystemToken(uuid, accessToken);
                    } else if (isGSA) {
                        connectedSystemExternalSystemService.persistSystemToken(uuid, accessToken);
                        connectedSystemExternalSystemService.persistSystemExpiration(uuid, expiresIn);
                    } else {
                        connectedSystemExternalSystemService.persistToken(uuid, accessToken, expiresIn, refreshToken);
                    }
                } catch (ObjectNotFoundException e) {
                    throw new RuntimeException(e);
                }
                return Value.TRUE;
            }
        }
        return Value.FALSE;
    }

    /**
     * Only the plain authorization-code flow, with all three flags false, treats the key as a
     * redirect URL and uses its state query parameter; a key ending in ?code=x&state=abc gives
     * abc. The other flows use the key as the test id directly. A URL that fails to parse is
     * rethrown unchecked.
     */
    private String getTestId(String responseKey, boolean isClientCredentials, boolean isGSA, boolean isOAuthSaml) {
        String testId;
        if (!isClientCredentials && !isGSA && !isOAuthSaml) {
            try {
                URI authUrl = new URI(responseKey);
                testId = authUrl.getQueryParameterValue("state");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            testId = responseKey;
        }
        return testId;
    }
}
