/*
 * Obtains and refreshes OAuth access tokens from a configured token endpoint for the
 * authorization-code, client-credentials and SAML 2.0 bearer grants, for refresh tokens in plain,
 * SAML and OpenID Connect form, and for Google service accounts. Each flow builds an HttpPost with
 * HttpPostBuilder and hands it to executePost. executePost sends it through the shared
 * OAuthHttpRequestSender and turns the reply, or any exception, into an OAuthTokenResponse instead
 * of throwing. Several flows try one placement of the client credentials (a Basic Authorization
 * header or body fields) and retry with the other on failure. Feature toggles, read on every call,
 * decide whether scope, extra parameters and custom headers are sent. The service-account flow
 * skips executePost and uses the Google auth library, over a proxy client when one is configured.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.connectedsystems.http.HttpPostBuilder;
import com.torneno.connectedsystems.monitoring.OAuthSamlAuthGrantPrometheusMetrics;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.features.FeatureToggleClient;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.security.auth.oidc.ConfigurationsForOidcHttpCs;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final and set in a constructor, and per-call data travels only through
 * parameters, so the retrieval methods share just the request sender, the toggle client and the
 * proxy collaborators.
 */
public class BaseOAuthTokenRetriever implements OAuthTokenRetriever {

  private static final Logger LOG = LoggerFactory.getLogger(HttpOAuthTokenRetriever.class);

  private static final String CLIENT_ID = "client_id";
  private static final String CLIENT_SECRET = "client_secret";
  private static final String REDIRECT_URI = "redirect_uri";
  /**
   * Package-visible, unlike the other field names, so classes in this package can refer to the
   * same response key.
   */
  static final String ACCESS_TOKEN = "access_token";
  private static final String REFRESH_TOKEN = "refresh_token";
  private static final String EXPIRES_IN = "expires_in";
  private static final String GRANT_TYPE = "grant_type";
  private static final String CLIENT_CREDENTIALS_TYPE = "client_credentials";
  private static final String AUTHORIZATION_CODE_TYPE = "authorization_code";
  /**
   * Has the same text as REFRESH_TOKEN and is used both as the grant_type value and as the body
   * field name that carries the refresh token itself.
   */
  private static final String REFRESH_TOKEN_TYPE = "refresh_token";
  private static final String CONTENT_TYPE_URL_ENCODE = "application/x-www-form-urlencoded";
  private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
  private static final String ACCEPT_HEADER_NAME = "Accept";
  private static final String ACCEPT_APPLICATION_JSON = "application/json";
  private static final String ASSERTION = "assertion";
  /**
   * Sent as grant_type by the SAML assertion flow; only buildSAMLGrantTokenRequest uses it.
   */
  private static final String SAML_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:saml2-bearer";
  private static final String SCOPE = "scope";
  /**
   * Statuses that the client-credentials parser reports as "unauthorized" without reading the
   * body; 404 is included, so a wrong token path is also reported as unauthorized together with
   * the server's reason phrase.
   */
  static final List<Integer> UNAUTHORIZED_ERROR_STATUS_CODES = ImmutableList.of(HttpStatus.SC_UNAUTHORIZED,
      HttpStatus.SC_FORBIDDEN, HttpStatus.SC_NOT_FOUND);
  /**
   * Sends every request in this class except the service-account one, which goes through the
   * Google library instead.
   */
  private final OAuthHttpRequestSender requestSender;
  private final FeatureToggleClient featureToggleClient;
  private final ProxyHttpClientBuilder proxyHttpClientBuilder;
  private final ProxyConfiguration proxyConfiguration;
  /**
   * Read only when the multiple-OIDC-providers toggle is on, and then on every OIDC refresh, so a
   * provider configuration that changes takes effect on the next call.
   */
  private final Supplier<ConfigurationsForOidcHttpCs> configurationsForOidcHttpCsSupplier;

  /**
   * Builds its own request sender from the SSL context factory, proxy settings and timeout pool;
   * featureToggles is passed to the sender and not kept here, while featureToggleClient drives
   * this class's own toggle checks.
   */
  public BaseOAuthTokenRetriever(
      CertificateSslContextFactory sslContextFactory,
      ProxyConfiguration proxyConfiguration,
      ProxyHttpClientBuilder proxyHttpClientBuilder,
      ScheduledExecutorService timeOutThreadPool,
      Supplier<ConfigurationsForOidcHttpCs> configurationsForOidcHttpCsSupplier,
      FeatureToggles featureToggles,
      FeatureToggleClient featureToggleClient) {
    this.proxyConfiguration = proxyConfiguration;
    this.proxyHttpClientBuilder = proxyHttpClientBuilder;
    requestSender =
        new OAuthHttpRequestSender(sslContextFactory, proxyConfiguration, timeOutThreadPool, featureToggles);
    this.configurationsForOidcHttpCsSupplier = configurationsForOidcHttpCsSupplier;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Takes a ready-made request sender, so code in the same package can supply one instead of
   * having it built from SSL and proxy settings.
   */
  BaseOAuthTokenRetriever(
      OAuthHttpRequestSender requestSender,
      FeatureToggleClient featureToggleClient,
      ProxyConfiguration proxyConfiguration,
      ProxyHttpClientBuilder proxyHttpClientBuilder,
      Supplier<ConfigurationsForOidcHttpCs> configurationsForOidcHttpCsSupplier) {
    this.requestSender = requestSender;
    this.featureToggleClient = featureToggleClient;
    this.proxyConfiguration = proxyConfiguration;
    this.proxyHttpClientBuilder = proxyHttpClientBuilder;
    this.configurationsForOidcHttpCsSupplier = configurationsForOidcHttpCsSupplier;
  }

  /**
   * Authorization-code exchange: the first request sends the credentials as a Basic header, and a
   * second one sends them as body fields. When both fail, the first response is returned, so the
   * caller sees the header attempt's error and the body attempt's error is only logged.
   */
  @Override
  public OAuthTokenResponse retrieveToken(OAuthConfiguration config, String authorizationCode, String redirectUrl)
      throws UnsupportedEncodingException {
    String clientId = config.getClientId();
    String clientSecret = config.getClientSecret();
    String tokenRequestUrl = config.getTokenRequestUrl();
    String scope = config.getScope();

    LOG.debug("Retrieving token using Authentication header");
    HttpPost post =
        buildTokenRequest(clientId, clientSecret, tokenRequestUrl, scope, authorizationCode, redirectUrl);
    OAuthTokenResponse oAuthTokenResponse = executePost(post);
    if (oAuthTokenResponse.isSuccess()) {
      LOG.debug("Retrieved token using Authentication header");
      return oAuthTokenResponse;
    } else {
      LOG.info("Error while retrieving token: {} trying alternate request format", oAuthTokenResponse.getError());
    }

    // Same code, redirect_uri, scope and grant_type as before, plus client_id and client_secret in
    // the body and no Authorization header.
    post = buildAlternateTokenRequest(clientId, clientSecret, tokenRequestUrl, scope, authorizationCode, redirectUrl);
    OAuthTokenResponse alternateTokenResponse = executePost(post);
    if (alternateTokenResponse.isSuccess()) {
      LOG.info("Retrieved token using body parameters");
      return alternateTokenResponse;
    } else {
      LOG.error(
          "Error while retrieving token using alternate request format, {}:{}", alternateTokenResponse.getError(),
          alternateTokenResponse.getErrorDescription());
    }
    // Reached only when both attempts failed.
    return oAuthTokenResponse;
  }

  /**
   * Client-credentials grant that uses a status-aware parser for both attempts, so access-denied
   * statuses become an "unauthorized" error instead of depending on what the body contains.
   */
  @Override
  public OAuthTokenResponse retrieveSystemToken(OAuthConfiguration config)
      throws UnsupportedEncodingException {
    OAuthTokenResponse oAuthTokenResponse;

    LOG.debug("Retrieving token using Authentication header");
    HttpPost post;
    URI tokenRequestUri;

    // Parsed once so both attempts share it; a malformed URL returns request_error with the
    // parser's message and sends nothing.
    try {
      tokenRequestUri = new URI(config.getTokenRequestUrl());
    } catch (URISyntaxException e) {
      LOG.debug("Invalid URI entered", e);
      return composeOAuthTokenResponseForError("request_error", e.getMessage());
    }

    //Response parser function that examines HTTP status code of the response before delegating to standard parser
    HttpResponseTokenParser systemTokenParser = httpResponse -> {
      // Checks the status before the body: for example, a 403 "Forbidden" yields error
      // "unauthorized" with description "Forbidden" whatever the body says, while any status
      // outside the list is parsed as a normal JSON token reply.
      StatusLine statusLine = httpResponse.getStatusLine();
      if (UNAUTHORIZED_ERROR_STATUS_CODES.contains(statusLine.getStatusCode())) {
        String error = "unauthorized";
        String errorDescription = statusLine.getReasonPhrase();
        return composeOAuthTokenResponseForError(error, errorDescription);
      }

      return composeOAuthTokenResponse(httpResponse);
    };

    // The first attempt puts the credentials in a Basic Authorization header.
    post = buildSystemTokenRequest(config, tokenRequestUri);

    oAuthTokenResponse = executePost(post, systemTokenParser);

    if (oAuthTokenResponse.isSuccess()) {
      LOG.debug("Retrieved token using Authentication header");
    } else {
      LOG.info("Error while retrieving token: {} attempting to pass Authentication in body",
          oAuthTokenResponse.getError());

      // The retry moves client_id and client_secret into the body, using the same URI and the same
      // toggle-driven scope and extra parameters.
      post = buildAlternateSystemTokenRequest(config, tokenRequestUri);
      OAuthTokenResponse alternateTokenResponse = executePost(post, systemTokenParser);
      if (alternateTokenResponse.isSuccess()) {
        LOG.debug("Retrieved token using Authentication in body");
        return alternateTokenResponse;
      } else {
        LOG.info("Error while retrieving token using auth in body: {}",
            alternateTokenResponse.getError());
      }
    }
    // Holds either the successful first response or, when the retry also failed, the first
    // attempt's error.
    return oAuthTokenResponse;
  }

  /**
   * Service-account token through ServiceAccountCredentials; every failure path returns an error
   * response instead of throwing.
   */
  @Override
  public OAuthTokenResponse retrieveGsaToken(GSAConfiguration config) {
    OAuthTokenResponse oAuthTokenResponse = new OAuthTokenResponse();

    LOG.debug("Retrieving token using Authentication header");
    // The client is null when no proxy is enabled; try-with-resources accepts a null resource and
    // simply skips closing it, and the library then uses its default transport.
    try (CloseableHttpClient closeableHttpClient = getServiceAccountCloseableHttpClient()) {
      // Thrown inside the try on purpose, so a missing URL or key ends up in the catch below as
      // request_error with this message.
      if (Strings.isNullOrEmpty(config.getTokenRequestUrl()) || config.getGsaPrivateKey() == null) {
        throw new IOException("Error getting access token for service account");
      }
      // May throw URISyntaxException when the token URL is not a valid URI; the catch below
      // handles that.
      ServiceAccountCredentials serviceAccountCredentials = composeServiceAccountCredentials(config,
          closeableHttpClient);
      // Token Uri Checking
      checkTokenUriSyntax(serviceAccountCredentials);
      // The network call happens inside refreshAccessToken, so HTTP errors from the token server
      // surface here as IOExceptions.
      oAuthTokenResponse = composeGsaOAuthTokenSuccessResponse(oAuthTokenResponse, serviceAccountCredentials);
    } catch (IOException | URISyntaxException e) {
      LOG.error("Exception in generating Gsa OAuth token", e);
      // Checking HTTP Request Exception
      if (e.getCause() instanceof HttpResponseException && ((HttpResponseException) e.getCause()).getContent() != null) {
        OAuthTokenResponse tokenResponseFromHttp = composeOAuthTokenResponseForHttpResponseException((IOException) e);
        if (tokenResponseFromHttp != null) {
          return tokenResponseFromHttp;
        }
      } else if (e instanceof JsonParseException) {
        return composeOAuthTokenResponseForError("request_error", "Not a valid token URI");
      }

      // The generic path trims the message and drops one trailing colon, so " Error getting token:
      // " becomes "Error getting token"; a null message becomes an empty description.
      String error = "request_error";
      String errorMsg = e.getMessage();
      if (errorMsg != null) {
        // remove leading and trailing spaces
        errorMsg = errorMsg.trim();
        // remove trailing colon
        if (errorMsg.endsWith(":")) {
          errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
        }
      } else {
        errorMsg = "";
      }
      return composeOAuthTokenResponseForError(error, errorMsg);
    }

    // Reached only after the try block completed, so the response already holds the
    // service-account token.
    if (oAuthTokenResponse.isSuccess()) {
      LOG.debug("Retrieved token using Authentication header");
    } else {
      LOG.info("Error while retrieving token: {} attempting to pass Authentication in body",
          oAuthTokenResponse.getError());
    }

    return oAuthTokenResponse;
  }

  /**
   * Single SAML bearer-grant request with no second attempt, using the configured connection
   * timeout. The elapsed time is recorded as a success or failure metric, and the timeout counter
   * rises only when executePost reported request_timeout.
   */
  @Override
  public OAuthTokenResponse retrieveSAMLToken(OAuthConfiguration config, String samlAssertion)
      throws UnsupportedEncodingException {
    HttpPost httpPost;
    URI tokenRequestUri;

    try {
      tokenRequestUri = new URI(config.getTokenRequestUrl());
    } catch (URISyntaxException e) {
      LOG.debug("Invalid URI entered", e);
      return composeOAuthTokenResponseForError("request_error", e.getMessage());
    }

    httpPost = buildSAMLGrantTokenRequest(config.getClientId(), config.getClientSecret(), config.getScope(),
        config.getHeaders(), samlAssertion, tokenRequestUri);

    // Taken just before executePost, so the recorded time covers sending, waiting and parsing the
    // reply.
    long startTime = System.currentTimeMillis();
    OAuthTokenResponse oAuthTokenResponse = executePost(httpPost, config.getConnectionTimeoutInMs());

    if (oAuthTokenResponse.isSuccess()) {
      LOG.debug("Retrieved token using SAML assertion");
      OAuthSamlAuthGrantPrometheusMetrics.logSuccessfulTokenReqHttpRespTime((System.currentTimeMillis() - startTime));
    } else {
      LOG.info("Error while retrieving token: {} attempting to pass SAML assertion in body",
          oAuthTokenResponse.getError());
      OAuthSamlAuthGrantPrometheusMetrics.logFailedTokenReqHttpRespTime((System.currentTimeMillis() - startTime));
      if ("request_timeout".equals(oAuthTokenResponse.getError())) {
        OAuthSamlAuthGrantPrometheusMetrics.incTokenReqTimeoutCount();
      }
    }

    return oAuthTokenResponse;
  }

  /**
   * Checks the URI the credentials will actually use, not the raw configuration string, and fails
   * unless both scheme and host are present.
   */
  private void checkTokenUriSyntax(ServiceAccountCredentials serviceAccountCredentials) throws IOException {
    URI tokenServerUriCredential = serviceAccountCredentials.getTokenServerUri();
    if (tokenServerUriCredential.getHost() == null || tokenServerUriCredential.getScheme() == null) {
      throw new IOException("Error getting access token for service account");
    }
  }

  /**
   * The URI is built here, so an invalid token URL throws URISyntaxException before the builder
   * finishes; scopes and the service-account user come straight from the configuration.
   */
  ServiceAccountCredentials composeServiceAccountCredentials (
      GSAConfiguration config, CloseableHttpClient closeableHttpClient)
      throws URISyntaxException {
    ServiceAccountCredentials.Builder builder = ServiceAccountCredentials.newBuilder()
        .setPrivateKey(config.getGsaPrivateKey())
        .setClientEmail(config.getGsaClientEmail())
        .setClientId(config.getClientId())
        .setTokenServerUri(new URI(config.getTokenRequestUrl()))
        .setPrivateKeyId(config.getGsaPrivateKeyId())
        .setProjectId(config.getGsaProjectId())
        .setScopes(config.getGsaScopes())
        .setServiceAccountUser(config.getGsaUserEmail());

    // Only with a proxy client does the library's transport wrap it, so the token call goes
    // through the proxy; otherwise the library keeps its default transport.
    if (closeableHttpClient != null) {
      // Each call of the factory wraps the same client in a new transport, and that client is
      // closed by the caller's try-with-resources after the refresh.
      HttpTransportFactory transportFactory = () -> new ApacheHttpTransport(closeableHttpClient);
      builder = builder
          .setHttpTransportFactory(transportFactory);
    }

    return builder.build();
  }

  /**
   * Returns null when the proxy is disabled, and composeServiceAccountCredentials treats null as
   * "use the default transport".
   */
  private CloseableHttpClient getServiceAccountCloseableHttpClient() {
    if (proxyConfiguration.isEnabled()) {
      LOG.debug("Proxy enabled for GSA Token Retrieval.");
      return proxyHttpClientBuilder.build();
    }

    return null;
  }

  /**
   * Fills in and returns the response object it was given. expiresIn holds the expiration Date's
   * toString(), a timestamp, not the seconds count that JSON token replies carry.
   */
  OAuthTokenResponse composeGsaOAuthTokenSuccessResponse(
      OAuthTokenResponse oAuthTokenResponse, ServiceAccountCredentials serviceAccountCredentials)
      throws IOException {
    AccessToken gsaToken = serviceAccountCredentials.refreshAccessToken();
    oAuthTokenResponse.setAccessToken(gsaToken.getTokenValue());
    oAuthTokenResponse.setExpiresIn(gsaToken.getExpirationTime().toString());
    return oAuthTokenResponse;
  }

  private HttpPost buildSystemTokenRequest(OAuthConfiguration config, URI tokenRequestUri)
      throws UnsupportedEncodingException {
    // Credentials go only into the header here; the alternate builder moves them into the body.
    String basicAuthValue = basicAuthValue(config.getClientId(), config.getClientSecret());
    // Read on each call, so switching the toggle changes the next request without a restart.
    boolean isAdditionalParamEnabled = featureToggleClient
        .isFeatureEnabled("ae.integration-services.client-credentials-grant-additional-params");
    // Scope should be included if toggle is disabled. If it is enabled,
    // it should only be included if both the toggle and the includeScope options are enabled
    boolean scopeRequired = !isAdditionalParamEnabled || config.getIncludeScope();
    // For example, with the toggle off, scope is always sent and no extra parameters are added;
    // with it on and includeScope false, scope is left out and the configured additional
    // parameters are added to the body.
    return HttpPostBuilder.builder(tokenRequestUri)
        .addToBody(SCOPE, config.getScope(), scopeRequired)
        .addToBody(GRANT_TYPE, CLIENT_CREDENTIALS_TYPE)
        .addToBody(config.getAdditionalParams(), isAdditionalParamEnabled)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .addToHeader("Authorization", basicAuthValue)
        .build();
  }

  private HttpPost buildAlternateSystemTokenRequest(OAuthConfiguration config, URI tokenRequestUri)
      throws UnsupportedEncodingException {
    // Same toggle and scope rule as buildSystemTokenRequest, so the two attempts differ only in
    // where the credentials go.
    boolean isAdditionalParamEnabled = featureToggleClient
        .isFeatureEnabled("ae.integration-services.client-credentials-grant-additional-params");

    // Scope should be included if toggle is disabled. If it is enabled,
    // it should only be included if both the toggle and the includeScope options are enabled
    boolean scopeRequired = !isAdditionalParamEnabled || config.getIncludeScope();

    // client_id and client_secret go in the body, and there is no Authorization header.
    return HttpPostBuilder.builder(tokenRequestUri)
        .addToBody(CLIENT_ID, config.getClientId())
        .addToBody(CLIENT_SECRET, config.getClientSecret())
        .addToBody(SCOPE, config.getScope(), scopeRequired)
        .addToBody(config.getAdditionalParams(), isAdditionalParamEnabled)
        .addToBody(GRANT_TYPE, CLIENT_CREDENTIALS_TYPE)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .build();
  }

  private HttpPost buildTokenRequest(
      String clientId,
      String clientSecret,
      String requestUrl,
      String scope,
      String authorizationCode,
      String redirectUrl)
      throws UnsupportedEncodingException {
    // The Basic header is the only place the credentials appear in this first authorization-code
    // attempt.
    String basicAuthValue = basicAuthValue(clientId, clientSecret);

    return HttpPostBuilder.builder(requestUrl)
        .addToBody("code", authorizationCode)
        .addToBody(REDIRECT_URI, redirectUrl)
        .addToBody(SCOPE, scope)
        .addToBody(GRANT_TYPE, AUTHORIZATION_CODE_TYPE)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .addToHeader("Authorization", basicAuthValue)
        .build();
  }

  private HttpPost buildSAMLGrantTokenRequest(
      String clientId,
      String clientSecret,
      String scope,
      List<CustomHeader> customHeaderList,
      String samlAssertion,
      URI requestUrl)
      throws UnsupportedEncodingException {
    // Encoded with the URL-safe Base64 alphabet ('-' and '_' in place of '+' and '/'), with
    // padding kept, because getUrlEncoder pads by default.
    String base64UrlEncodedAssertion = Base64.getUrlEncoder().encodeToString(samlAssertion.getBytes(StandardCharsets.UTF_8));
    String basicAuthValue = basicAuthValue(clientId, clientSecret);

    HttpPostBuilder requestBuilder = HttpPostBuilder.builder(requestUrl)
        .addToBody(SCOPE, scope)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToBody(ASSERTION, base64UrlEncodedAssertion)
        .addToBody(GRANT_TYPE, SAML_GRANT_TYPE)
        .addToHeader("Authorization", basicAuthValue);

    // Custom headers are added after the Authorization header; the builder decides what happens
    // when a configured name repeats an existing one.
    addCustomHeaders(clientId, customHeaderList, requestBuilder);

    return requestBuilder.build();
  }

  private HttpPost buildAlternateTokenRequest(
      String clientId,
      String clientSecret,
      String requestUrl,
      String scope,
      String authorizationCode,
      String redirectUrl)
      throws UnsupportedEncodingException {
    // Carries the same fields as buildTokenRequest, with the credentials moved into the body in
    // place of the Basic header.
    return HttpPostBuilder.builder(requestUrl)
        .addToBody("code", authorizationCode)
        .addToBody(CLIENT_ID, clientId)
        .addToBody(CLIENT_SECRET, clientSecret)
        .addToBody(REDIRECT_URI, redirectUrl)
        .addToBody(SCOPE, scope)
        .addToBody(GRANT_TYPE, AUTHORIZATION_CODE_TYPE)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .build();
  }

  /**
   * Refresh-token grant that tries the Basic header first and body credentials second; when both
   * fail, it returns the first response, just as retrieveToken does.
   */
  @Override
  public OAuthTokenResponse refreshToken(OAuthConfiguration config,
      String refreshToken)
      throws UnsupportedEncodingException {

    String clientId = config.getClientId();
    String clientSecret = config.getClientSecret();
    String tokenRequestUrl = config.getTokenRequestUrl();

    HttpPost post = buildRefreshTokenRequest(refreshToken, clientId, clientSecret, tokenRequestUrl);

    LOG.debug("Entering refresh token logic");

    LOG.debug("Using refresh token inside the authentication header");
    OAuthTokenResponse oAuthTokenResponse = executePost(post);

    if (oAuthTokenResponse.isSuccess()) {
      LOG.debug("Refreshed token using Authentication header");
      return oAuthTokenResponse;
    }

    LOG.info("Error while refreshing token: {} using alternate request", oAuthTokenResponse.getError());
    // Built only after the first attempt failed, so a successful refresh sends a single request.
    post = buildAlternateRefreshTokenRequest(refreshToken, clientId, clientSecret, tokenRequestUrl);
    LOG.debug("Using refresh token inside body parameters");

    OAuthTokenResponse alternateTokenResponse = executePost(post);

    if (alternateTokenResponse.isSuccess()) {
      LOG.info("Refreshed token using body parameters");
      return alternateTokenResponse;
    }

    LOG.debug("Error while refreshing token using alternate request format: {}",
        alternateTokenResponse.getError());

    // Holds the header attempt's error; the body attempt's error is only logged at debug level.
    return oAuthTokenResponse;
  }

  /**
   * Single SAML refresh request with the configured timeout and no fallback request.
   */
  @Override
  public OAuthTokenResponse refreshSAMLToken(OAuthConfiguration config, String refreshToken)
      throws UnsupportedEncodingException {

    String clientId = config.getClientId();
    String clientSecret = config.getClientSecret();
    List<CustomHeader> customHeaderList = config.getHeaders();
    String tokenRequestUrl = config.getTokenRequestUrl();
    String refreshTokenUrl = config.getRefreshTokenRequestUrl();

    // If refreshTokenUrl is absent, use tokenRequestUrl to refresh token
    if (refreshTokenUrl == null || refreshTokenUrl.isEmpty()) {
      refreshTokenUrl = tokenRequestUrl;
    }

    HttpPost postSAMLToken =
        buildSAMLRefreshRequest(clientId, clientSecret, customHeaderList, refreshToken, refreshTokenUrl);

    LOG.debug("Entering SAML refresh token logic");

    OAuthTokenResponse samlTokenResponse = executePost(postSAMLToken, config.getConnectionTimeoutInMs());

    if (samlTokenResponse.isSuccess()) {
      LOG.debug("Successfully refreshed SAML token");
    } else {
      LOG.debug("Failed to refresh SAML token");
    }
    return samlTokenResponse;
  }

  /**
   * OIDC refresh that reverses the usual order: credentials go in the body first and in a Basic
   * header second. When both fail, the first response is returned.
   */
  @Override
  public OAuthTokenResponse refreshOpenIdConnectToken(OAuthConfiguration config, String refreshToken)
      throws UnsupportedEncodingException {
    // When enabled, the OIDC provider configuration comes from the supplier.
    // When disabled, it comes from the OAuth configuration provided in the request.
    ConfigurationsForOidcHttpCs configurationsForOidcHttpCs;
    if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
      // The supplier's configuration replaces the request's client id, secret, scope and token URL
      // for both attempts.
      configurationsForOidcHttpCs = configurationsForOidcHttpCsSupplier.get();
    } else {
      configurationsForOidcHttpCs = new ConfigurationsForOidcHttpCs(
          config.getClientId(),
          config.getClientSecret(),
          config.getScope(),
          config.getTokenRequestUrl()
      );
    }

    HttpPost post = buildOpenIdConnectRefreshRequest(
        configurationsForOidcHttpCs.clientId(),
        configurationsForOidcHttpCs.clientSecret(),
        refreshToken,
        configurationsForOidcHttpCs.tokenRequestUrl(),
        configurationsForOidcHttpCs.scopes());
    LOG.debug("Attempting to obtain new token(s) from the OIDC Provider with client id and secret in POST body.");

    // The configured timeout applies only to this first attempt.
    OAuthTokenResponse oAuthTokenResponse = executePost(post, config.getConnectionTimeoutInMs());

    if (oAuthTokenResponse.isSuccess()) {
      LOG.debug("Refreshed OpenID Connect token(s) using client ID and secret in POST body.");
      return oAuthTokenResponse;
    }

    LOG.info("Error '{}' while refreshing token(s) with client id and secret in POST body. Attempting to use alternate request with client id and secret in Authorization header.", oAuthTokenResponse.getError());

    post = buildAlternativeOpenIdConnectRefreshRequest(
        configurationsForOidcHttpCs.clientId(),
        configurationsForOidcHttpCs.clientSecret(),
        refreshToken,
        configurationsForOidcHttpCs.tokenRequestUrl(),
        configurationsForOidcHttpCs.scopes());

    // This second attempt calls the overload without a timeout, so the sender's untimed
    // sendRequest path is used.
    OAuthTokenResponse alternateTokenResponse = executePost(post);

    if (alternateTokenResponse.isSuccess()) {
      LOG.debug("Successfully refreshed OpenID Connect token(s) using Authorization header.");
      return alternateTokenResponse;
    }

    LOG.warn("Failed to refresh OpenID Connect token(s). Tried client id and secret in POST body as well as an Authorization Header.");

    // Holds the body attempt's error, not the header attempt's.
    return oAuthTokenResponse;
  }

  private HttpPost buildSAMLRefreshRequest(
      String clientId,
      String clientSecret,
      List<CustomHeader> customHeaderList,
      String refreshToken,
      String tokenRefreshUrl)
      throws UnsupportedEncodingException {
    // The Basic header carries the credentials; the SAML refresh body holds only the grant type
    // and the token.
    String basicAuthValue = basicAuthValue(clientId, clientSecret);

    HttpPostBuilder httpPostBuilder = HttpPostBuilder.builder(tokenRefreshUrl)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToBody(GRANT_TYPE, REFRESH_TOKEN_TYPE)
        .addToBody(REFRESH_TOKEN_TYPE, refreshToken)
        .addToHeader("Authorization", basicAuthValue);

    // Applies the same toggle-driven custom and Consumer-Key headers as the SAML grant request.
    addCustomHeaders(clientId, customHeaderList, httpPostBuilder);

    return httpPostBuilder.build();
  }

  private HttpPost buildOpenIdConnectRefreshRequest(
      String clientId,
      String clientSecret,
      String refreshToken,
      String tokenRequestUrl,
      String scope
  )
      throws UnsupportedEncodingException {

    // The refresh token, scope and both credentials all go in the form body, and there is no
    // Authorization header.
    HttpPostBuilder httpPostBuilder = HttpPostBuilder.builder(tokenRequestUrl)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToBody(GRANT_TYPE, REFRESH_TOKEN_TYPE)
        .addToBody(REFRESH_TOKEN_TYPE, refreshToken)
        .addToBody(SCOPE, scope)
        .addToBody(CLIENT_ID, clientId)
        .addToBody(CLIENT_SECRET, clientSecret);

    return httpPostBuilder.build();
  }

  private HttpPost buildAlternativeOpenIdConnectRefreshRequest(
      String clientId,
      String clientSecret,
      String refreshToken,
      String tokenRequestUrl,
      String scope
  )
      throws UnsupportedEncodingException {
    // Used only as the OIDC fallback: the credentials move into the header and scope stays in the
    // body.
    String basicAuthValue = basicAuthValue(clientId, clientSecret);

    return HttpPostBuilder.builder(tokenRequestUrl)
        .addToBody(GRANT_TYPE, REFRESH_TOKEN_TYPE)
        .addToBody(REFRESH_TOKEN_TYPE, refreshToken)
        .addToBody(SCOPE, scope)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .addToHeader("Authorization", basicAuthValue)
        .build();
  }

  private HttpPost buildRefreshTokenRequest(
      String refreshToken,
      String clientId,
      String clientSecret,
      String tokenRequestUrl)
      throws UnsupportedEncodingException {
    // First attempt for refreshToken; the body carries only grant_type and the token.
    String basicAuthValue = basicAuthValue(clientId, clientSecret);

    return HttpPostBuilder.builder(tokenRequestUrl)
        .addToBody(GRANT_TYPE, REFRESH_TOKEN_TYPE)
        .addToBody(REFRESH_TOKEN_TYPE, refreshToken)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .addToHeader("Authorization", basicAuthValue)
        .build();
  }

  private HttpPost buildAlternateRefreshTokenRequest(
      String refreshToken,
      String clientId,
      String clientSecret,
      String tokenRequestUrl)
      throws UnsupportedEncodingException {
    // Fallback for refreshToken with the credentials in the body; unlike the OIDC builders, it
    // sends no scope.
    return HttpPostBuilder.builder(tokenRequestUrl)
        .addToBody(CLIENT_ID, clientId)
        .addToBody(CLIENT_SECRET, clientSecret)
        .addToBody(GRANT_TYPE, REFRESH_TOKEN_TYPE)
        .addToBody(REFRESH_TOKEN_TYPE, refreshToken)
        .addToHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_URL_ENCODE)
        .addToHeader(ACCEPT_HEADER_NAME, ACCEPT_APPLICATION_JSON)
        .build();
  }

  /**
   * Joins id and secret with a colon and Base64-encodes the ASCII bytes; characters outside ASCII
   * become '?' before encoding, and a null id or secret becomes the text "null". Example: "app"
   * and "s3" give "Basic YXBwOnMz".
   */
  private String basicAuthValue(String clientId, String clientSecret) {
    // A line length of 0 turns off chunking, so the encoded value contains no line breaks that
    // would split the header.
    org.apache.commons.codec.binary.Base64 base64 = new org.apache.commons.codec.binary.Base64(0);
    String basicCredential = clientId + ":" + clientSecret;
    String encodedCredential = base64.encodeToString(basicCredential.getBytes(Consts.ASCII));
    return "Basic " + encodedCredential;
  }

  /**
   * Default JSON parser and no timeout, so the sender's untimed path is used.
   */
  private OAuthTokenResponse executePost(HttpPost post) {
    return executePost(post, this::composeOAuthTokenResponse, null);
  }

  /**
   * Default JSON parser with a caller-given timeout; null or a value of zero or less falls back to
   * the untimed path.
   */
  private OAuthTokenResponse executePost(HttpPost post, Integer connectionTimeoutMillis) {
    return executePost(post, this::composeOAuthTokenResponse, connectionTimeoutMillis);
  }

  /**
   * Custom parser with no timeout; the client-credentials flow uses it for its status-aware
   * parsing.
   */
  private OAuthTokenResponse executePost(HttpPost post, HttpResponseTokenParser responseParser) {
    return executePost(post, responseParser, null);
  }

  /**
   * Central send-and-parse step: it never throws, and every failure is turned into an error
   * response whose error is bad_response, request_error or request_timeout.
   */
  private OAuthTokenResponse executePost(HttpPost post, HttpResponseTokenParser responseParser, Integer connectionTimeoutMillis) {
    HttpResponse httpResponse = null;
    // Passed to the timed send so that, after a failure, the code can tell a timeout from other
    // errors.
    OAuthHttpRequestSender.HttpRequestWatcher httpRequestWatcher = new OAuthHttpRequestSender.HttpRequestWatcher();

    String error;
    String errorDescription;
    try {
      // Only a positive timeout selects the timed send; null, 0 or negative values use the plain
      // one.
      if (connectionTimeoutMillis != null && connectionTimeoutMillis > 0) {
        httpResponse = requestSender.sendRequest(post, connectionTimeoutMillis, httpRequestWatcher);
      } else {
        httpResponse = requestSender.sendRequest(post);
      }

      // Parser errors come out of this call, after a response exists, which is why the
      // ParseException branch can read its status line.
      return responseParser.parse(httpResponse);
    } catch (ParseException e) {
      // A java.text.ParseException from the parser is reported as bad_response, with the HTTP
      // reason phrase as its description.
      error = "bad_response";
      errorDescription = httpResponse.getStatusLine().getReasonPhrase();
    } catch (Exception e) {
      // Any other failure, including I/O errors while sending or reading the body, starts as
      // request_error.
      error = "request_error";

      // A run-out timer turns the error into request_timeout, the code retrieveSAMLToken counts in
      // its metrics, and the description names the URI, the configured milliseconds and the cause.
      if (httpRequestWatcher.didTimerRunOut()) {
        error = "request_timeout";
        errorDescription = String.format(
            "Token request execution time for uri, %s, exceeded the configured timeout of %s ms. Error: %s",
            post.getURI(), connectionTimeoutMillis, e.getMessage());
        LOG.error(errorDescription, e);
      } else {
        errorDescription = e.getMessage();
        LOG.error("Error while trying to get access token", e);
      }
    }

    return composeOAuthTokenResponseForError(error, errorDescription);
  }

  /**
   * Reads the whole body as a string, then maps access_token, refresh_token, expires_in and the
   * three error fields of the JSON reply into one response object.
   */
  private OAuthTokenResponse composeOAuthTokenResponse(HttpResponse httpResponse)
      throws IOException, ParseException {
    final String respString = EntityUtils.toString(httpResponse.getEntity());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Printing token request status line: {}", httpResponse.getStatusLine());
      LOG.debug("Printing token request headers: {}", Arrays.toString(httpResponse.getAllHeaders()));
      LOG.debug("Printing token request body: {}", respString);
    }

    JSONObject respJson = new JSONObject(respString);
    String token = getStringFromJson(respJson, ACCESS_TOKEN);
    String refreshToken = getStringFromJson(respJson, REFRESH_TOKEN);
    String expiresIn = getStringFromJson(respJson, EXPIRES_IN);
    String error = getStringFromJson(respJson, "error");
    String errorDescription = getStringFromJson(respJson, "error_description");
    String errorUri = getStringFromJson(respJson, "error_uri");
    // A reply with neither a token nor an error, such as an HTML error page parsed as JSON without
    // those keys, becomes request_error with a status line like "HTTP/1.1 500 Internal Server
    // Error".
    if (StringUtils.isBlank(token) && StringUtils.isBlank(error)) {
      return composeOAuthTokenResponseForError("request_error", httpResponse.getStatusLine().toString());
    }

    // Both successful replies and server-reported OAuth errors pass through here; fields missing
    // from the JSON stay null.
    return new OAuthTokenResponse()
        .setAccessToken(token)
        .setRefreshToken(refreshToken)
        .setExpiresIn(expiresIn)
        .setError(error)
        .setErrorDescription(errorDescription)
        .setErrorUri(errorUri);
  }

  /**
   * Uses empty strings instead of nulls for every field except the error pair.
   */
  private OAuthTokenResponse composeOAuthTokenResponseForError(String error, String errorDescription) {
    return new OAuthTokenResponse()
        .setAccessToken("")
        .setRefreshToken("")
        .setExpiresIn("")
        .setError(error)
        .setErrorDescription(errorDescription)
        .setErrorUri("");
  }

  /**
   * Returns null unless the error body contains non-empty "error" and "error_description";
   * findValue searches the whole tree, so nested fields also match. Example:
   * {"error":"invalid_grant","error_description":"Invalid JWT"} gives invalid_grant with "Invalid
   * JWT".
   */
  private OAuthTokenResponse composeOAuthTokenResponseForHttpResponseException(IOException e) {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      JsonNode jsonNode = objectMapper.readTree(((HttpResponseException) e.getCause()).getContent());
      JsonNode errorNodeFromJson = jsonNode.findValue("error");
      JsonNode errorMsgNodeFromJson = jsonNode.findValue("error_description");
      if (errorNodeFromJson == null || errorMsgNodeFromJson == null) {
        return null;
      }

      String errorFromJson = errorNodeFromJson.asText();
      String errorMsgFromJson = errorMsgNodeFromJson.asText();
      if (Strings.isNullOrEmpty(errorFromJson) || Strings.isNullOrEmpty(errorMsgFromJson)) {
        return null;
      }

      return composeOAuthTokenResponseForError(errorFromJson, errorMsgFromJson);
    } catch (IOException e1) {
      LOG.debug("Exception in composing OAuth token response for HTTP requests", e1);
      return null;
    }
  }

  private String getStringFromJson(JSONObject respJson, String key) {
    // A missing key gives null, which the isBlank check in composeOAuthTokenResponse treats the
    // same as an empty string.
    return respJson.has(key) ? respJson.getString(key) : null;
  }

  /**
   * Changes the builder in place; callers ignore the returned builder. Example: with both toggles
   * on and a configured "consumer-key: X", only X is sent; with no such header, Consumer-Key is
   * set to the client id.
   */
  private HttpPostBuilder addCustomHeaders(
      String clientId, List<CustomHeader> customHeaderList, HttpPostBuilder httpPostBuilder) {
    boolean overWriteConsumerKey = false;
    // Configured headers are added only when the custom-headers toggle is on; otherwise the list
    // is not read at all.
    if (featureToggleClient.isFeatureEnabled("ae.data-integrations.sbaf-custom-headers")) {
        for (CustomHeader customHeader : customHeaderList){
          // The name is compared without regard to case, so a configured header in any casing
          // stops the client-id default from being added.
          if (featureToggleClient.isFeatureEnabled("ae.data-integrations.canada-life") && "Consumer-Key".equalsIgnoreCase(customHeader.getName())) {
            overWriteConsumerKey = true;
          }

          httpPostBuilder.addToHeader(customHeader.getName(), customHeader.getValue());
       }
    }

    // With the Consumer-Key toggle on and the custom-headers toggle off, the client id is always
    // sent as Consumer-Key.
    if (!overWriteConsumerKey && featureToggleClient.isFeatureEnabled("ae.data-integrations.canada-life")) {
      httpPostBuilder.addToHeader("Consumer-Key", clientId);
    }

    return httpPostBuilder;
  }

  /**
   * Lets a flow swap in its own response handling; ParseException is declared separately because
   * executePost maps it to bad_response instead of request_error.
   */
  @FunctionalInterface
  interface HttpResponseTokenParser {
    OAuthTokenResponse parse(HttpResponse httpResponse) throws IOException, ParseException;
  }
}
