/*
 * Attaches a system access token from HttpOAuthTokenService to outgoing requests. After a response
 * arrives, it fetches a fresh token and re-sends the request once when the status is 401, 403 or
 * 404. Tokens are keyed by the connected system UUID, and the OAuthConfiguration is mapped to
 * OAuthConfigurationData on each call. The retry re-sends the request given to the constructor,
 * not the one passed to addAuthenticationToRequest. Refresh outcomes are counted through the
 * product metrics logger.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.http.audit.OAuthClientCredentialsProductMetricsLogger;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationMapper;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

/**
 * Links to:
 * OAuth 2.0 token generation & storage interface: {@link HttpOAuthTokenService}
 * defines retry logic and strategies for HTTP requests.
 *
 */
public class OAuthClientExecutionStrategy implements HttpExecutionStrategy {
    private static final Logger LOG = Logger.getLogger(OAuthClientExecutionStrategy.class);

    /**
     * A response with one of these statuses triggers a single token fetch and re-send; any other
     * status, such as 500, is returned unchanged.
     */
    private static final List<Integer> AUTH_URL_STATUS_CODES = ImmutableList.of(
            HttpStatus.SC_UNAUTHORIZED,
            HttpStatus.SC_FORBIDDEN,
            HttpStatus.SC_NOT_FOUND);

    private final OAuthConfiguration config;
    private final HttpOAuthTokenService httpOAuthTokenService;
    
    private final HttpRequest httpRequest;

    public OAuthClientExecutionStrategy(HttpRequest httpRequest, HttpOAuthTokenService httpOAuthTokenService, OAuthConfiguration config) {
        this.httpRequest = httpRequest;
        this.config = config;
        this.httpOAuthTokenService = httpOAuthTokenService;
    }

    @Override
    public void addAuthenticationToRequest(HttpRequest httpRequest) {
        // Passes true for the last argument here and false in retryIfRequired; that flag is the
        // only difference between the two token lookups.
        Optional<String> token = httpOAuthTokenService.getSystemAccessToken(config.getCsUuid(), OAuthConfigurationMapper.configurationToData(config), true);
        
        // An empty Optional leaves the request without an OAuth header, so it is sent as is; the
        // debug line below is logged either way.
        token.ifPresent(httpRequest::configureOAuth);
        LOG.debug("Adding system access token to request before executing resource request.");
    }

    @Override
    public HttpResponse retryIfRequired(HttpResponse httpResponse, Integer connectionTimeoutMillis) throws IOException, TalsatraException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (AUTH_URL_STATUS_CODES.contains(statusCode)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to retrieve new token");
                LOG.debug("Printing initial response status line: " + httpResponse.getStatusLine());
                LOG.debug("Printing initial response headers: " + Arrays.toString(httpResponse.getAllHeaders()));
            }

            OAuthConfigurationData configurationData = OAuthConfigurationMapper.configurationToData(config);

            // Trace: a 401 response reaches here, a token comes back, and the request is executed
            // again with the new token. The second response is returned without further checks, so
            // at most one retry happens per call.
            Optional<String> newAccessToken = httpOAuthTokenService.getSystemAccessToken(config.getCsUuid(), configurationData, false);
            if (newAccessToken.isPresent()) {
                LOG.debug("Successfully retrieved system access token when attempting to refresh the token.");
                // The success metric is logged before re-executing, so it is counted even if
                // execute then throws IOException, which propagates to the caller.
                OAuthClientCredentialsProductMetricsLogger.logClientCredentialRefresh(".success");
                httpResponse = httpRequest.configureOAuth(newAccessToken.get()).execute(connectionTimeoutMillis);
            } else {
                // With no token, the original failing response is returned to the caller.
                OAuthClientCredentialsProductMetricsLogger.logClientCredentialRefresh(".failure");
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Will not attempt to get new token. The status code was " + statusCode);
            }
        }
        
        return httpResponse;
    }
    
    @Override
    public boolean returnConnectedSystem() {
        return false;
    }
}
