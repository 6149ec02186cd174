/*
 * Attaches a stored access token, looked up by connected system UUID, to each request. When the
 * response status is 401, 403 or 404, it obtains a refreshed token through the SAML refresh call
 * on HttpOAuthTokenService and re-sends the constructor's request once. The whole
 * OAuthConfiguration is passed to the refresh call without mapping it to a data object. Refresh
 * outcomes are recorded as aggregated product metrics, and returnConnectedSystem answers true.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.monitoring.ConnectedSystemMetricsConstants;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

public final class OAuthSamlGrantExecutionStrategy implements HttpExecutionStrategy {

    private static final Logger LOG = Logger.getLogger(OAuthSamlGrantExecutionStrategy.class);

    /**
     * Held in an unmodifiable set so the shared static cannot be altered; lookups use Integer
     * equality on the boxed status code.
     */
    private static final Set<Integer> AUTH_URL_STATUS_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            HttpStatus.SC_UNAUTHORIZED,
            HttpStatus.SC_FORBIDDEN,
            HttpStatus.SC_NOT_FOUND
    )));

    private final HttpOAuthTokenService httpOAuthTokenService;
    private final OAuthConfiguration configuration;
    private final HttpRequest httpRequest;

    public OAuthSamlGrantExecutionStrategy(final HttpRequest httpRequest,
                                           final HttpOAuthTokenService httpOAuthTokenService,
                                           final OAuthConfiguration configuration) {
        this.httpRequest = httpRequest;
        this.httpOAuthTokenService = httpOAuthTokenService;
        this.configuration = configuration;
    }

    @Override
    public void addAuthenticationToRequest(final HttpRequest httpRequest) {
        final Optional<String> accessToken = httpOAuthTokenService.getAccessToken(configuration.getCsUuid());
        // When no token is stored, the request is left without an OAuth header and sent as is,
        // with no log entry.
        accessToken.ifPresent(httpRequest::configureOAuth);
    }

    @Override
    public boolean returnConnectedSystem() {
        return true;
    }

    @Override
    public HttpResponse retryIfRequired(HttpResponse httpResponse, final Integer connectionTimeoutMillis) throws IOException, TalsatraException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (AUTH_URL_STATUS_CODES.contains(statusCode)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to refresh token");
                LOG.debug("Printing initial response status line: " + httpResponse.getStatusLine());
                LOG.debug("Printing initial response headers: " + Arrays.toString(httpResponse.getAllHeaders()));
            }

            // Example: a 404 response reaches here; a present token leads to one re-send, whose
            // response is returned without being checked again.
            final Optional<String> newAccessToken = httpOAuthTokenService.refreshSamlAccessToken(configuration.getCsUuid(), configuration);
            if (newAccessToken.isPresent()) {
                LOG.debug("Successfully retrieved new access token when attempting to refresh the token.");
                httpResponse = httpRequest.configureOAuth(newAccessToken.get()).execute(connectionTimeoutMillis);
                // Recorded after execute returns, so a re-send that throws IOException records
                // neither success nor failure.
                ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_RUNTIME_TOKEN_REFRESH_SUCCESS);
            } else {
                // On failure, the original error response is returned to the caller.
                LOG.error("Retry failed. Unable to refresh token.");
                ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_RUNTIME_TOKEN_REFRESH_FAILURE);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Will not attempt to get new token. The status code was " + statusCode);
            }
        }

        return httpResponse;
    }
}
