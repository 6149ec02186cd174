package com.torneno.connectedsystems.http.functions;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.connectedsystems.monitoring.ConnectedSystemMetricsConstants;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function called to create a new Test in OAuthConfigurationValidationStore obj
 * and trigger the refresh of the OAuth SAML access token via refreshSAMLToken
 * <p>
 * Can be called with function:
 *
 * User interface elements use this function to trigger the flow needed for test
 * e.g., fv!call(system.connectedSystem.authorizeOAuthSaml, {
 *    authDetails:<authDetails>,
 *    csUuid: <csUuid>
 * })
 * This function requires 2 param
 * authDetails: dictionary to fetch the clientId, clientSecret, tokenUrl,
 * refreshTokenUrl, scope and custom headers
 * csUuid: connected system identifier used to look up the stored refresh token and to persist
 * the access and refresh token after test is completed
 * <p>
 * This function will return the oAuth test identifier
 */
public class ConnectedSystemOAuthSamlAuthorizationFunction implements ReactionFunction {
    private static final String FN_NAME = "system.connectedSystem.authorizeOAuthSaml";
    public static final String FAILED_TO_RETRIEVE = "Failed to retrieve SAML OAuth access token for CS with uuid  ";
    public static final  String FAILED_TO_PERSIST = "Failed to persist SAML OAuth access token for CS with uuid  ";


    private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemOAuthSamlAuthorizationFunction.class);

    private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
    private final HttpOAuthTokenRetriever httpOAuthTokenRetriever;
    private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

    public ConnectedSystemOAuthSamlAuthorizationFunction(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
                                                         HttpOAuthTokenRetriever httpOAuthTokenRetriever,
                                                         OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
        this.httpOAuthTokenRetriever = httpOAuthTokenRetriever;
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
    }

    @Override
    public String getKey() {
        return FN_NAME;
    }

    @Override
    public Value activate(Value[] args) {
        // Exactly two arguments are accepted: the auth details dictionary and the connected system
        // UUID. Any other count throws.
        ParameterCountException.check(args, 2, 2);

        // The first argument may arrive wrapped in a variant, so it is unwrapped before the cast
        // to Dictionary.
        Dictionary authDetails = (Dictionary) Devariant.devariant(args[0]).getValue();
        String csUuid = (String) args[1].getValue();

        // Build the OAuth configuration for the test
        OAuthConfiguration oAuthConfiguration = new OAuthConfiguration();
        oAuthConfiguration.setCsUuid(csUuid);
        oAuthConfiguration.setClientId((String) authDetails.getAtKey("clientId"));
        oAuthConfiguration.setClientSecret((String) authDetails.getAtKey("clientSecret"));
        oAuthConfiguration.setTokenRequestUrl((String) authDetails.getAtKey("tokenUrl"));
        oAuthConfiguration.setRefreshTokenRequestUrl((String) authDetails.getAtKey("refreshTokenUrl"));
        oAuthConfiguration.setScope((String) authDetails.getAtKey("scope"));
        oAuthConfiguration.setHeaders(ConnectedSystemAuthUtil.extractCustomHeaders(authDetails));
        oAuthConfiguration.setSaveToken(true);

        // The test config is saved first so that every path below hands the caller a state
        // identifier for looking up the result. This includes the early return and a failed token
        // call.
        String state = oAuthConfigurationValidationStore.saveTestConfig(oAuthConfiguration);

        OAuthTokenResponse oAuthTokenResponse = new OAuthTokenResponse();
        Optional<String> refreshToken = connectedSystemExternalSystemService.getOAuthRefreshToken(csUuid);

        // Without a stored refresh token no request is made. A "token_error" response is saved
        // under the state and returned at once, and no refresh metric is recorded.
        if (!refreshToken.isPresent()) {
            oAuthTokenResponse.setError("token_error");
            oAuthConfigurationValidationStore.saveTestResponse(state, oAuthTokenResponse);
            return Type.STRING.valueOf(state);
        }

        try {

            // If this throws, oAuthTokenResponse stays the empty response created above, and
            // nothing is saved under the state or persisted.
            oAuthTokenResponse = httpOAuthTokenRetriever.refreshSAMLToken(oAuthConfiguration, refreshToken.get());

             /* If the response carries no refresh token, keep the refresh token previously stored
             for the connected system so that it is persisted again below. */
            if (Strings.isNullOrEmpty(oAuthTokenResponse.getRefreshToken())) {
                oAuthTokenResponse.setRefreshToken(refreshToken.get());
            }

            // The test response is saved before persisting, so the caller sees the token result
            // even when persisting fails.
            oAuthConfigurationValidationStore.saveTestResponse(state, oAuthTokenResponse);
            try {
                connectedSystemExternalSystemService.persistToken(
                        csUuid,
                        oAuthTokenResponse.getAccessToken(),
                        oAuthTokenResponse.getExpiresIn(),
                        oAuthTokenResponse.getRefreshToken());
            } catch (Exception e) {
                // Persist failures are only logged. The function still returns the state, and the
                // metric below still follows the token response.
                LOG.error(FAILED_TO_PERSIST + csUuid, e);
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error(FAILED_TO_RETRIEVE + csUuid, e);
            ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_TEST_TOKEN_REFRESH_FAILURE);
            return Type.STRING.valueOf(state);
        }

        // The metric reflects the token response alone, not whether persisting succeeded.
        if (oAuthTokenResponse.isSuccess()) {
            ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_TEST_TOKEN_REFRESH_SUCCESS);
        } else {
            ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_TEST_TOKEN_REFRESH_FAILURE);
        }

        return Type.STRING.valueOf(state);
    }
}
