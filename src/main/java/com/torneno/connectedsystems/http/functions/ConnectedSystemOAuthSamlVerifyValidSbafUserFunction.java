package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.connectedsystems.http.oauth.SbafUserCheck;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

/**
 * This function is used to assert that a user is allowed to authorize, i.e. they meet permissions/role
 * requirements for SAML SBAF flow. If not, an error response is stored for the given authID.
 */
public class ConnectedSystemOAuthSamlVerifyValidSbafUserFunction implements ReactionFunction {
    private static final String FN_NAME = "system.connectedSystem.isValidSbafUser";
    private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;
    private final SbafUserCheck sbafUserCheck;

    public ConnectedSystemOAuthSamlVerifyValidSbafUserFunction(OAuthConfigurationValidationStore oAuthConfigurationValidationStore, SbafUserCheck sbafUserCheck) {
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
        this.sbafUserCheck = sbafUserCheck;
    }

    @Override
    public String getKey() {
        return FN_NAME;
    }

    @Override
    public Value activate(Value[] args) {
        ParameterCountException.check(args, 1, 1);
        // The single argument is the test state identifier under which a rejection is stored.
        String authID = (String) args[0].getValue();

        // An allowed user gets TRUE and nothing is stored.
        if (sbafUserCheck.isValidSbafUserAndAllowedToAuthorize()) {
            return Value.TRUE;
        } else {
            // Unlike the redirect URL function, this does not throw. It records
            // "sbaf_invalid_user" under authID so a lookup of that test shows why it ended, then
            // returns FALSE.
            oAuthConfigurationValidationStore
                    .saveTestResponse(authID, new OAuthTokenResponse().setError("sbaf_invalid_user"));
            return Value.FALSE;
        }

    }
}
