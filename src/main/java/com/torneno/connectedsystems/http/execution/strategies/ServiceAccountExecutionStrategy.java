/*
 * Attaches a service account token from HttpOAuthTokenService to outgoing requests, built from the
 * GSAConfiguration mapped to GSAConfigurationData. After a 401, 403 or 404 response it fetches a
 * new token and re-sends the constructor's request once. The two token lookups differ only in
 * their boolean last argument: true before sending and false on retry. Refresh outcomes are
 * counted through the service account metrics logger, split by whether a user email is configured.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.data.GSAConfigurationData;
import com.torneno.connectedsystems.http.audit.ServiceAccountProductMetricsLogger;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.oauth.GSAConfiguration;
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
 * GSA token generation & storage interface: {@link HttpOAuthTokenService}
 * defines retry logic and strategies for HTTP requests.
 *
 */
public class ServiceAccountExecutionStrategy implements HttpExecutionStrategy {
    private static final Logger LOG = Logger.getLogger(ServiceAccountExecutionStrategy.class);

    /**
     * Any other status, such as 200 or 500, returns the response unchanged without a token lookup.
     */
    private static final List<Integer> AUTH_URL_STATUS_CODES = ImmutableList.of(
            HttpStatus.SC_UNAUTHORIZED,
            HttpStatus.SC_FORBIDDEN,
            HttpStatus.SC_NOT_FOUND);

    private final GSAConfiguration config;
    private final HttpOAuthTokenService httpOAuthTokenService;

    private final HttpRequest httpRequest;

    public ServiceAccountExecutionStrategy(HttpRequest httpRequest, HttpOAuthTokenService httpOAuthTokenService, GSAConfiguration config) {
        this.httpRequest = httpRequest;
        this.config = config;
        this.httpOAuthTokenService = httpOAuthTokenService;
    }

    @Override
    public void addAuthenticationToRequest(HttpRequest httpRequest) {
        Optional<String> token = httpOAuthTokenService.getGsaToken(config.getCsUuid(), OAuthConfigurationMapper.gsaConfigurationToData(config), true);

        // With no token, the request is sent without an OAuth header; the debug message is logged
        // in both cases.
        token.ifPresent(httpRequest::configureOAuth);
        LOG.debug("Adding GSA access token to request before executing resource request.");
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

            GSAConfigurationData configurationData = OAuthConfigurationMapper.gsaConfigurationToData(config);

            // Trace: a 401 arrives, a token comes back, and the request is executed again; the
            // second response is returned without another status check.
            Optional<String> newAccessToken = httpOAuthTokenService.getGsaToken(config.getCsUuid(), configurationData, false);
            // Read only to choose the metric suffix: a non-null, non-empty email adds ".withDwd",
            // so success becomes ".success.withDwd", while a null or empty one gives plain
            // ".success".
            String gsaUserEmail = config.getGsaUserEmail();
            if (newAccessToken.isPresent()) {
                LOG.debug("Successfully retrieved GSA access token when attempting to refresh the token.");
                // Logged before execute, so the success is counted even if the re-send throws
                // IOException.
                ServiceAccountProductMetricsLogger.logGsaRefresh(gsaUserEmail != null && !gsaUserEmail.isEmpty() ? ".success.withDwd" : ".success");
                httpResponse = httpRequest.configureOAuth(newAccessToken.get()).execute(connectionTimeoutMillis);
            } else {
                // The original error response is then returned to the caller.
                ServiceAccountProductMetricsLogger.logGsaRefresh(gsaUserEmail != null && !gsaUserEmail.isEmpty() ? ".failure.withDwd" : ".failure");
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
