/*
 * Obtains an OAuth access token through the SAML bearer assertion grant for a connected system and
 * stores it. retrieveAndPersistToken looks the system up by UUID, builds its OAuthConfiguration
 * from the stored settings, asks the token retriever for a token, then persists the access token,
 * expiry and refresh token. Lookup, configuration, token and persist failures are reported as
 * OAuthSamlException. Any failure after a successful lookup also clears the system's stored tokens
 * before the exception goes back to the caller.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.exceptions.ObjectNotFoundException;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link OAuthSamlTokenHandler}
 *
 */
public class OAuthSamlTokenHandlerImpl implements OAuthSamlTokenHandler{
    private static final String TOKEN_REQ_ERR_MSG = "Unexpected exception occurred while requesting new access token for connected system with UUID %s";
    private static final Logger LOG = LoggerFactory.getLogger(OAuthSamlTokenHandlerImpl.class);

    private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
    private final HttpOAuthTokenRetriever httpOAuthTokenRetriever;
    private final ConnectedSystemService connectedSystemService;

    public OAuthSamlTokenHandlerImpl(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
                                     HttpOAuthTokenRetriever httpOAuthTokenRetriever,
                                     ConnectedSystemService connectedSystemService) {
        this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
        this.httpOAuthTokenRetriever = httpOAuthTokenRetriever;
        this.connectedSystemService = connectedSystemService;
    }

    @Override
    public void retrieveAndPersistToken(String csUuid, String samlAssertion) throws OAuthSamlException {
        Optional<ConnectedSystemData> connectedSystemData = connectedSystemService.getConnectedSystemByUuid(csUuid);
        // A missing system is rejected before the try block, so clearTokens is not reached and
        // nothing is deleted for an unknown UUID.
        if(!connectedSystemData.isPresent()){
            String message = String.format("Can't find Connected System with UUID %s. " +
                    "Skip retrieving SAML OAuth token", csUuid);
            LOG.error(message);
            throw (OAuthSamlException.errorGettingConnectedSystem(message));
        }

        // Any exception from building the configuration, requesting the token or persisting it
        // triggers clearTokens and is then rethrown unchanged. A failed attempt therefore also
        // removes tokens stored earlier for this system, as long as the clearing itself succeeds.
        try {
            OAuthConfiguration oAuthConfiguration = getOAuthConfiguration(connectedSystemData.get());
            retrieveAndPersistTokenInner(oAuthConfiguration, samlAssertion);
        } catch(Exception e) {
            clearTokens(csUuid);
            throw e;
        }
    }

    /**
     * Failures while clearing are only logged, so the caller still sees the exception that caused
     * the clearing rather than the clearing error.
     */
    private void clearTokens(String csUuid) {
        try {
            connectedSystemExternalSystemService.clearTokens(csUuid);
            LOG.info("Deleted existing access/ refresh token(s) if any for cs uuid {}.",
                csUuid);
        } catch (Exception deleteTokensException) {
            LOG.error("Unexpected exception trying to clear oauth saml bearer assertion flow tokens.",
                deleteTokensException);
        }
    }

    /**
     * Wraps any failure while reading the stored settings, such as a value that is not a
     * Dictionary, into the configuration error variant of OAuthSamlException, keeping the cause.
     */
    private OAuthConfiguration getOAuthConfiguration(ConnectedSystemData connectedSystemData) throws OAuthSamlException {
        try {
            return OAuthSamlTokenHandlerUtils.getOAuthConfiguration(connectedSystemData);
        } catch (Exception e) {
            String message = String.format("Unexpected exception occurred while obtaining OAuthConfiguration for " +
                    "Connected System with UUID %s", connectedSystemData.getUuid());
            LOG.error(message, e);
            throw OAuthSamlException.errorGettingOAuthConfiguration(message, e);
        }
    }

    private void retrieveAndPersistTokenInner(OAuthConfiguration oAuthConfiguration, String samlAssertion) throws OAuthSamlException {
        String csUuid = oAuthConfiguration.getCsUuid();
        try {

            OAuthTokenResponse oAuthTokenResponse = httpOAuthTokenRetriever.retrieveSAMLToken(oAuthConfiguration, samlAssertion);
            // A response whose error field is non-empty counts as a failure. No underlying
            // exception exists, so a bare Exception is attached as the cause, and nothing is
            // persisted.
            if (!oAuthTokenResponse.isSuccess()) {
                String message = String.format(TOKEN_REQ_ERR_MSG, csUuid);
                LOG.error(message);
                throw OAuthSamlException.errorRetrievingAccessToken(message, new Exception());
            }
            // The expiry is passed on as the string held in the response and is not converted
            // here.
            connectedSystemExternalSystemService
                    .persistToken(csUuid, oAuthTokenResponse.getAccessToken(), oAuthTokenResponse.getExpiresIn(), oAuthTokenResponse.getRefreshToken());
        } catch (ObjectNotFoundException e) {
            String message = String.format("Unexpected exception occurred while persisting tokens for Connected System with UUID %s", csUuid);
            LOG.error(message, e);
            throw (OAuthSamlException.errorPersistingAccessToken(message, e));

        } catch (UnsupportedEncodingException e) {
            String message = String.format(TOKEN_REQ_ERR_MSG, csUuid);
            LOG.error(message, e);
            throw OAuthSamlException.errorRetrievingAccessToken(message, e);
        }

    }
}
