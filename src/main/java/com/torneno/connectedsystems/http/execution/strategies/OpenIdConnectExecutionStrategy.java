/*
 * Attaches an OpenID Connect access token to each request. When OpenID Connect is enabled for HTTP
 * connected systems and the response status is 401, 403 or 404, it refreshes the token and
 * re-sends the constructor's request once. Both token calls use the fixed key string rather than
 * the connected system UUID, which appears only in log messages; the refresh call also receives
 * the OAuthConfiguration. Token lookup time is measured and reported to the performance logger on
 * every call.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.metrics.OidcHttpConnectedSystemPerformanceLogger;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

public final class OpenIdConnectExecutionStrategy implements HttpExecutionStrategy {

    private static final Logger LOG = Logger.getLogger(OpenIdConnectExecutionStrategy.class);

    private static final Set<Integer> REFRESH_TOKEN_ON_STATUS_CODES = Set.of(
            HttpStatus.SC_UNAUTHORIZED,
            HttpStatus.SC_FORBIDDEN,
            HttpStatus.SC_NOT_FOUND
    );

    private final HttpOAuthTokenService httpOAuthTokenService;
    private final OAuthConfiguration configuration;
    private final HttpRequest httpRequest;
    private final OidcConfiguration oidcConfiguration;

    public OpenIdConnectExecutionStrategy(final HttpOAuthTokenService httpOAuthTokenService,
                                          final OAuthConfiguration configuration,
                                          final HttpRequest httpRequest,
                                          final OidcConfiguration oidcConfiguration) {
        this.httpOAuthTokenService = httpOAuthTokenService;
        this.configuration = configuration;
        this.httpRequest = httpRequest;
        this.oidcConfiguration = oidcConfiguration;
    }

    @Override
    public void addAuthenticationToRequest(final HttpRequest httpRequest) {
        // Wall-clock timing covers the lookup only; if getAccessToken throws, nothing is timed or
        // logged.
        final long start = System.currentTimeMillis();
        final Optional<String> accessToken = httpOAuthTokenService.getAccessToken("httpConnSystem.oidc.oidc");
        final long elapsed = System.currentTimeMillis() - start;

        LOG.trace("OpenID Connect connected system: " + configuration.getCsUuid() + " access token retrieval took: " + elapsed + " ms");
        // Reported whether or not a token was found, so empty lookups still appear in the timing
        // figures.
        OidcHttpConnectedSystemPerformanceLogger.logTokenRetrievalTime(elapsed);

        // A missing token logs a warning, and the request goes out without an OAuth header.
        accessToken.ifPresentOrElse(httpRequest::configureOAuth,
                () -> LOG.warn("No access token found for OpenID Connect connected system: " + configuration.getCsUuid())
        );
    }


    @Override
    public boolean returnConnectedSystem() {
        return false;
    }

    @Override
    public HttpResponse retryIfRequired(HttpResponse httpResponse, final Integer connectionTimeoutMillis) throws IOException, TalsatraException {
        // Checked before the status code is even read, so while disabled every response, including
        // a 401, is returned untouched.
        if (!oidcConfiguration.isEnabledForHttpConnectedSystems()) {
            LOG.debug("Will not attempt to get new token. Feature Toggle is off, OpenID Connect authentication is disabled, or OpenID Connect for HTTP connected systems is disabled in the Admin Console.");
            return httpResponse;
        }

        final int statusCode = httpResponse.getStatusLine().getStatusCode();
        LOG.debug("Initial response status line: " + httpResponse.getStatusLine());

        if (REFRESH_TOKEN_ON_STATUS_CODES.contains(statusCode)) {
            LOG.debug("Attempting to refresh token");
            LOG.debug("Initial response headers: " + Arrays.toString(httpResponse.getAllHeaders()));
            final Optional<String> newAccessToken = httpOAuthTokenService.refreshOpenIdConnectAccessToken("httpConnSystem.oidc.oidc", configuration);
            // A blank token also counts as a failure: an empty Optional or a value made only of
            // whitespace skips the re-send.
            if (newAccessToken.isPresent() && !newAccessToken.get().isBlank()) {
                // The re-sent response replaces the original and is returned unchecked, so at most
                // one retry happens per call.
                httpResponse = httpRequest.configureOAuth(newAccessToken.get()).execute(connectionTimeoutMillis);
                LOG.debug("Successfully retrieved new access token when attempting to refresh the token.");
            } else {
                // The original error response is returned after this log entry.
                LOG.error("Retry failed. Unable to refresh token for connected system: " + configuration.getCsUuid());
            }
        } else {
            LOG.debug("Will not attempt to get new token. The status code was " + statusCode);
        }

        return httpResponse;
    }
}
