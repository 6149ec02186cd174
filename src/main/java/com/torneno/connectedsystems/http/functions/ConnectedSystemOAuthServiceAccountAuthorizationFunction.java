/*
 * Runs a Google Service Account token test and returns its state identifier. It builds a service
 * account configuration from the authDetails dictionary and registers it in the validation store,
 * which yields the state identifier. It then requests an access token and stores the response
 * under that state. A metric is then logged, chosen by success and by whether a user email was
 * given. Only on success, and only when csUuid is non-empty, the access token and its expiry are
 * written to the connected system.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.http.audit.ServiceAccountProductMetricsLogger;
import com.torneno.connectedsystems.http.oauth.GSAConfiguration;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.collect.Lists;

import org.apache.log4j.Logger;

/**
 * Function called to create  a new Test in OAuthConfigurationValidationStore obj
 * and trigger the retrieval of a Google Service Account access token
 * via retrieveGsaToken.
 *
 * Can be called with function:
 *
 * User interface elements use this function to trigger the flow needed for test
 * e.g., fv!call(system.connectedSystem.authorizeServiceAccount, {
 *     authDetails:<authDetails>,
 *     csUuid: <csUuid>
 * })
 * This function requires 2 params: the authDetails dictionary with the service account
 * key details (privateKey, clientEmail, clientId, tokenUri, privateKeyId, projectId, scope, userEmail)
 * and the connected system UUID used to persist the access token.
 * <p>
 * This function will return the oAuth test identifier
 */
public class ConnectedSystemOAuthServiceAccountAuthorizationFunction implements ReactionFunction {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(ConnectedSystemOAuthServiceAccountAuthorizationFunction.class);
    private static final String FN_NAME = "system.connectedSystem.authorizeServiceAccount";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String FAILED_TO_RETRIEVE = "Failed to retrieve Google Service Account access token";
    private static final String SUCCESSFULLY_RETRIEVED = "Successfully retrieved Google Service Account access token";
    private static final String FAILED_TO_PERSIST = "Failed to persist system access token";
    private static final String SUCCESSFULLY_PERSISTED = "Successfully persisted system access token";

    /**
     * Suffixes handed to logGsaTest; the ".withDwd" variants are picked whenever userEmail is
     * non-null and non-empty.
     */
    public static final String SUCCESS_SUFFIX = ".success";
    public static final String SUCCESS_WITH_DWD_SUFFIX = ".success.withDwd";
    public static final String FAILURE_SUFFIX = ".failure";
    public static final String FAILURE_WITH_DWD_SUFFIX = ".failure.withDwd";


    /**
     * Logged instead of persisting when the token was retrieved but the csUuid argument is null or
     * empty.
     */
    private static final String CS_UUID_NULL_OR_EMPTY= "The connected system UUID is null or empty";


    private transient HttpOAuthTokenRetriever httpOAuthTokenRetriever;
    private transient ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
    private transient OAuthConfigurationValidationStore oAuthConfigurationValidationStore;
    private final FeatureToggleConfiguration featureToggleConfiguration;


    public ConnectedSystemOAuthServiceAccountAuthorizationFunction(
            HttpOAuthTokenRetriever httpOAuthTokenRetriever,
            ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
            OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
            FeatureToggleConfiguration featureToggleConfiguration) {
        this.httpOAuthTokenRetriever = httpOAuthTokenRetriever;
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
        this.featureToggleConfiguration = featureToggleConfiguration;
    }

    @Override
    public String getKey() {
        return FN_NAME;
    }
    @Override
    public Value activate(Value[] value){
        // Exactly two arguments are accepted, the authDetails dictionary then the csUuid string;
        // any other count throws before the store is touched.
        ParameterCountException.check(value, 2, 2);

        /*
         * 1. Build the service account configuration from the key details.
         * 2. Exchange it for an access token via retrieveGsaToken.
         * 3. Persist access token and its expiration
         */

        Dictionary authDetails = (Dictionary) Devariant.devariant(value[0]).getValue();
        // Trimming comes first because split on whitespace would otherwise yield an empty leading
        // element, e.g. " a b" would give ["", "a", "b"].
        String scope = (String) authDetails.getAtKey("scope");
        if (scope != null) {
            scope = scope.trim();
        }
        // A missing, empty or whitespace-only scope falls back to the cloud-platform scope, so
        // scopeList is never empty.
        if (Strings.isNullOrEmpty(scope)) {
            scope = "https://www.googleapis.com/auth/cloud-platform";
        }
        // Scopes are whitespace separated; "a  b" trims to itself and splits into ["a", "b"].
        String[] scopeList = scope.split("\\s+");
        // A null or empty csUuid does not stop the test; it only skips persisting the token below.
        String csUuid = (String) value[1].getValue();

        GSAConfiguration gsaConfiguration = new GSAConfiguration();
        gsaConfiguration.setGsaPrivateKeyString((String) authDetails.getAtKey("privateKey"));
        gsaConfiguration.setGsaClientEmail((String) authDetails.getAtKey("clientEmail"));
        gsaConfiguration.setClientId((String) authDetails.getAtKey("clientId"));
        gsaConfiguration.setTokenRequestUrl((String) authDetails.getAtKey("tokenUri"));
        gsaConfiguration.setGsaPrivateKeyId((String) authDetails.getAtKey("privateKeyId"));
        gsaConfiguration.setGsaProjectId((String) authDetails.getAtKey("projectId"));
        gsaConfiguration.setGsaScopes(Lists.newArrayList(scopeList));
        gsaConfiguration.setGsaUserEmail((String) authDetails.getAtKey("userEmail"));

        // The returned state is both the key under which the response is stored and this
        // function's result.
        String state = oAuthConfigurationValidationStore.saveTestConfig(gsaConfiguration);

        OAuthTokenResponse oAuthTokenResponse = this.httpOAuthTokenRetriever.retrieveGsaToken(gsaConfiguration);
        // The response is stored before any persistence, so the test result is recorded even when
        // persisting later fails.
        oAuthConfigurationValidationStore.saveTestResponse(state, oAuthTokenResponse);

        String gsaUserEmail = gsaConfiguration.getGsaUserEmail();

        if (oAuthTokenResponse.isSuccess()) {
            LOG.info(SUCCESSFULLY_RETRIEVED);
            ServiceAccountProductMetricsLogger.logGsaTest((gsaUserEmail != null && !gsaUserEmail.isEmpty())
                    ? SUCCESS_WITH_DWD_SUFFIX : SUCCESS_SUFFIX);

            if (!Strings.isNullOrEmpty(csUuid)) {
                try {
                    // Token and expiry are written by two separate calls; if the first throws
                    // ObjectNotFoundException, the expiry is never written.
                    connectedSystemExternalSystemService.persistSystemToken(csUuid,
                            oAuthTokenResponse.getAccessToken());
                    connectedSystemExternalSystemService.persistSystemExpiration(csUuid,
                            oAuthTokenResponse.getExpiresIn());
                    LOG.debug(SUCCESSFULLY_PERSISTED);
                } catch (ObjectNotFoundException e) {
                    LOG.debug(FAILED_TO_PERSIST, e);
                }
            } else {
                LOG.debug(CS_UUID_NULL_OR_EMPTY);
            }
        } else {
            // On failure nothing is persisted; the error details remain available only through the
            // response saved under the state.
            LOG.info(FAILED_TO_RETRIEVE);
            ServiceAccountProductMetricsLogger.logGsaTest(
                    (gsaUserEmail != null && !gsaUserEmail.isEmpty())
                            ? FAILURE_WITH_DWD_SUFFIX : FAILURE_SUFFIX);
        }

        // Callers use this identifier to look up the saved test response.
        return Type.STRING.valueOf(state);
    }
}
