/*
 * Runs the authorize-button flow of the SAML bearer grant. It takes the OAuth configuration saved
 * for a test under an auth id, requests a token with the SAML assertion, and records the resulting
 * response or error key in the validation store under that id. The token is also persisted to the
 * connected system only when a system with the configured UUID exists and its stored configuration
 * equals the tested one apart from the client secret. Failures of token retrieval and persistence
 * become error keys on the response instead of exceptions.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of {@link SbafCsAuthzButtonTokenManager}. See {@link SbafCsAuthzButtonTokenManager} for
 * details.
 *
 */
public class SbafCsAuthzButtonTokenManagerImpl implements SbafCsAuthzButtonTokenManager {
    private static final Logger LOG = LoggerFactory.getLogger(SbafCsAuthzButtonTokenManagerImpl.class);

    private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
    private final HttpOAuthTokenRetriever httpOAuthTokenRetriever;
    private final ConnectedSystemService connectedSystemService;
    private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

    /**
     * Replaceable through setOAuthConfigurationUtilFn. It defaults to reading the configuration
     * from the stored system settings and is used only to compare against the tested
     * configuration.
     */
    private Function<ConnectedSystemData, OAuthConfiguration> getOAuthConfigurationFn;

    public SbafCsAuthzButtonTokenManagerImpl(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
                                             HttpOAuthTokenRetriever httpOAuthTokenRetriever,
                                             ConnectedSystemService connectedSystemService,
                                             OAuthConfigurationValidationStore oAuthConfigurationValidationStore){
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
        this.httpOAuthTokenRetriever = httpOAuthTokenRetriever;
        this.connectedSystemService = connectedSystemService;
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;

        this.getOAuthConfigurationFn = OAuthSamlTokenHandlerUtils::getOAuthConfiguration;
    }

    @Override
    public void retrieveAndPersistToken(String authId, String samlAssertion){
        Optional<OAuthConfiguration> oAuthConfigurationOpt = oAuthConfigurationValidationStore.getTestConfig(authId);
        // Without a test configuration an error response is still saved, so the store holds a
        // failure result for this auth id instead of none.
        if(!oAuthConfigurationOpt.isPresent()){
            LOG.error("No test OAuthConfiguration found for auth id/ relay state: {}", authId);
            saveError(authId, "sbaf_unexpected_error");
            return;
        }

        OAuthConfiguration oAuthConfiguration = oAuthConfigurationOpt.get();
        OAuthTokenResponse oAuthTokenResponse = retrieveToken(oAuthConfiguration, samlAssertion);
        // The response is stored before the decision to persist. persistToken may later set an
        // error on this same object.
        oAuthConfigurationValidationStore.saveTestResponse(authId, oAuthTokenResponse);

        // A failed token request, including one turned into an error response by retrieveToken, is
        // stored but never persisted.
        if(!oAuthTokenResponse.isSuccess()) {
            return;
        }

        // For example, a test configuration with no cs uuid, or one naming a UUID with no matching
        // system, leaves a successful response in the store but persists no token.
        if(doesConnectedSystemExistAndIsItSameAsTestConfig(oAuthConfiguration)){
            persistToken(oAuthTokenResponse, oAuthConfiguration.getCsUuid());

        } else {
            LOG.info("SBAF Connected System Authz Button Token for auth id {} and cs uuid {} will not be persisted.",
                    authId, oAuthConfiguration.getCsUuid());
        }
    }

    @Override
    public void saveError(String authId, String error){
        // The saved response has only its error key set, so isSuccess returns false for it.
        OAuthTokenResponse oAuthTokenResponse = new OAuthTokenResponse().setError(error);
        oAuthConfigurationValidationStore.saveTestResponse(authId, oAuthTokenResponse);
    }

    /**
     * With a null function, apply throws a NullPointerException that the comparison catches, so no
     * token is persisted until a function is set again.
     */
    public void setOAuthConfigurationUtilFn(Function<ConnectedSystemData, OAuthConfiguration> getOAuthConfigurationFn){
        this.getOAuthConfigurationFn = getOAuthConfigurationFn;
    }

    private OAuthTokenResponse getErrorTokenResponse(String errorKey){
        return new OAuthTokenResponse().setError(errorKey);
    }

    /**
     * Any exception from the retriever, checked or not, becomes a response carrying
     * sbaf_unexpected_error, so the caller gets a response to store rather than an exception.
     */
    private OAuthTokenResponse retrieveToken(OAuthConfiguration oAuthConfiguration, String samlAssertion) {
        try{
            OAuthTokenResponse oAuthTokenResponse =
                    httpOAuthTokenRetriever.retrieveSAMLToken(oAuthConfiguration, samlAssertion);
            return oAuthTokenResponse;
        } catch (Exception e){
            LOG.error("Unexpected exception occurred while requesting new access token during Authorize Button flow.", e);
            return getErrorTokenResponse("sbaf_unexpected_error");
        }
    }

    /**
     * A persisting failure is logged and recorded on the response as sbaf_token_persist_error
     * instead of being thrown.
     */
    private void persistToken(OAuthTokenResponse oAuthTokenResponse, String csUuid){
        try {
            connectedSystemExternalSystemService
                    .persistToken(csUuid,
                            oAuthTokenResponse.getAccessToken(),
                            oAuthTokenResponse.getExpiresIn(),
                            oAuthTokenResponse.getRefreshToken());

        } catch (Exception e) {
            LOG.error("Unexpected error while persisting tokens for Connected System with UUID {}", csUuid, e);
            oAuthTokenResponse.setError("sbaf_token_persist_error");
        }
    }

    /**
     * Returns false rather than throwing in each case where the match cannot be made: no UUID in
     * the test configuration, no system with that UUID, or stored settings that cannot be read.
     */
    private boolean doesConnectedSystemExistAndIsItSameAsTestConfig(OAuthConfiguration oAuthFromTestConfig) {
        String csUuid = oAuthFromTestConfig.getCsUuid();
        if(csUuid == null){
            LOG.debug("No cs uuid found in SBAF connected system test configuration.");
            return false;
        }

        Optional<ConnectedSystemData> connectedSystemData = connectedSystemService.getConnectedSystemByUuid(csUuid);
        if(!connectedSystemData.isPresent()){
            LOG.debug("No SBAF connected system found with cs uuid {}.", csUuid);
            return false;
        }

        OAuthConfiguration oAuthFromDB;
        // Catching RuntimeException covers the ClassCastException raised by the default function
        // when the stored settings are not dictionaries.
        try {
            oAuthFromDB = getOAuthConfigurationFn.apply(connectedSystemData.get());
        } catch (RuntimeException e) {
            LOG.debug("Could not read the OAuth configuration of SBAF connected system with cs uuid {}.", csUuid, e);
            return false;
        }

        // The token is only persisted when the stored configuration matches the tested one,
        // ignoring the client secret.
        if(oAuthFromDB.equalsIgnoringSecret(oAuthFromTestConfig)){
            LOG.debug("Excluding client secret, the SBAF Connected System Authorize conf is same as one in Db.");
            return true;
        }

        LOG.debug("SBAF Connected System Authorize conf is different from the one in Db.");
        return false;
    }
}
