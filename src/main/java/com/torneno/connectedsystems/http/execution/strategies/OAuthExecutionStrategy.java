/*
 * Attaches a stored access token, looked up by connected system UUID, to outgoing requests. On a
 * 401, 403 or 404 response it asks HttpOAuthTokenService to refresh the token and re-sends the
 * constructor's request once with the new token. Unlike the client credentials variant, it logs no
 * refresh metrics and reports true from returnConnectedSystem.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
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
 * defines retry logic and strategies for HTTP requests
 */
public class OAuthExecutionStrategy implements HttpExecutionStrategy {
    private static final Logger LOG = Logger.getLogger(OAuthExecutionStrategy.class);
    
    private static final List<Integer> AUTH_URL_STATUS_CODES = ImmutableList.of(
        HttpStatus.SC_UNAUTHORIZED,
        HttpStatus.SC_FORBIDDEN, 
        HttpStatus.SC_NOT_FOUND
    );

    private final OAuthConfiguration config;
    private final HttpOAuthTokenService httpOAuthTokenService;
    
    private final HttpRequest httpRequest;

    public OAuthExecutionStrategy(HttpRequest httpRequest, HttpOAuthTokenService httpOAuthTokenService, OAuthConfiguration config) {
        this.httpRequest = httpRequest;
        this.config = config;
        this.httpOAuthTokenService = httpOAuthTokenService;
    }

    @Override
    public void addAuthenticationToRequest(HttpRequest httpRequest) {
        // Only the UUID is passed here; the full configuration is mapped to OAuthConfigurationData
        // only when a refresh is needed.
        Optional<String> token = httpOAuthTokenService.getAccessToken(config.getCsUuid());
        token.ifPresent(httpRequest::configureOAuth);
    }

    @Override
    public HttpResponse retryIfRequired(HttpResponse httpResponse, Integer connectionTimeoutMillis) throws IOException, TalsatraException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Example: a 403 leads to one refresh and re-send, whose response replaces the original; a
        // 200 or 500 goes straight to the return.
        if (AUTH_URL_STATUS_CODES.contains(statusCode)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to use refresh token");
                LOG.debug("Printing initial response status line: " + httpResponse.getStatusLine());
                LOG.debug("Printing initial response headers: " + Arrays.toString(httpResponse.getAllHeaders()));
            }
            
            OAuthConfigurationData configurationData = OAuthConfigurationMapper.configurationToData(config);
            Optional<String> refreshedAccessToken = httpOAuthTokenService.refreshAccessToken(config.getCsUuid(), configurationData);
            // An empty refresh result is neither logged nor counted here; the caller simply gets
            // the original error response back.
            if (refreshedAccessToken.isPresent()) {
                // IOException from execute propagates, and the second response is not inspected
                // again.
                httpResponse = httpRequest.configureOAuth(refreshedAccessToken.get()).execute(connectionTimeoutMillis);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Will not attempt to use refresh token. The status code was " + statusCode);
            }
        }

        return httpResponse;
    }
    
    @Override
    public boolean returnConnectedSystem() {
        // Constant true, the opposite of the default result strategy.
        return true;
    }
}
