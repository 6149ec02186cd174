/*
 * Handles the redirect back from an OAuth authorization server. It resolves the configuration
 * named by the state value, exchanges the authorization code for a token, persists the token when
 * allowed, and records metrics and audit details along the way. A state with the validation prefix
 * marks a test run: its configuration comes from OAuthConfigurationValidationStore, and its
 * outcome is saved back there for the initiator to read. Any other state is used as a connected
 * system UUID, and the configuration is rebuilt from that system's stored parameters. Most early
 * exits record a failure metric, and the audit builder is filled as information becomes known.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.http.audit.OAuthCallbackAuditLogEvent;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthRedirectUrlFunction;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentConstants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthAuthzResponseHandler {

  private static final Logger LOG = LoggerFactory.getLogger(OAuthAuthzResponseHandler.class);

  private final ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
  private final ConnectedSystemService connectedSystemService;
  private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;
  private final HttpOAuthTokenRetriever tokenRetriever;
  private final ServiceContextProvider serviceContextProvider;

  public OAuthAuthzResponseHandler(
      ConnectedSystemService connectedSystemService,
      OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
      HttpOAuthTokenRetriever tokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      ServiceContextProvider serviceContextProvider) {
    this.connectedSystemService = connectedSystemService;
    this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
    this.tokenRetriever = tokenRetriever;
    this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
    this.serviceContextProvider = serviceContextProvider;
  }

  public void handleResponse(
      String state,
      String authorizationCode,
      String error,
      String errorDescription,
      String errorUri,
      OAuthCallbackAuditLogEvent.AuditBuilder auditBuilder)
      throws IOException {
    // The user is recorded before any check, so even rejected callbacks are attributed to someone.
    auditBuilder.user(serviceContextProvider.get().getName());
    // This check must come before isTestAuth, which calls startsWith and would throw on a null
    // state.
    if (Strings.isNullOrEmpty(state)) {
      LOG.warn("State is missing");
      return;
    }

    boolean isTestAuth = OAuthConfigurationValidationStore.isTestAuth(state);
    auditBuilder.test(isTestAuth);
    // Test and persisted configurations come from different sources; getAndLogOAuthConfiguration
    // chooses between them.
    Optional<OAuthConfiguration> config = getAndLogOAuthConfiguration(state, isTestAuth, auditBuilder);
    logOAuthConfig(auditBuilder, config);

    // Nothing is saved for an unknown state, so an initiator polling getTestResponse finds no
    // response.
    if (!config.isPresent()) {
      LOG.warn("Unable to find configurations for state value: {}", state);
      ProductMetricsAggregatedDataCollector.recordData(
          "connectedSystems.oauth.callback.failure");
      return;
    }

    OAuthConfiguration oAuthConfiguration = config.get();

    // An error parameter from the provider takes priority over any code. For test runs it is
    // copied into the stored response so the outcome can be shown.
    if (!Strings.isNullOrEmpty(error)) {
      LOG.warn("Authorization denied for Auth Code request, {}:{}", error, errorDescription);
      if (isTestAuth) {
        oAuthConfigurationValidationStore.saveTestResponse(
            state,
            new OAuthTokenResponse()
                .setError(error)
                .setErrorDescription(errorDescription)
                .setErrorUri(errorUri));
      }
      ProductMetricsAggregatedDataCollector.recordData(
          "connectedSystems.oauth.callback.failure");
      return;
    }

    // The "no_code" error marks a callback that carries neither an error nor a code.
    if (Strings.isNullOrEmpty(authorizationCode)) {
      LOG.warn("Unexpected error, missing Authorization code");
      if (isTestAuth) {
        oAuthConfigurationValidationStore.saveTestResponse(
            state, new OAuthTokenResponse().setError("no_code"));
      }
      ProductMetricsAggregatedDataCollector.recordData(
          "connectedSystems.oauth.callback.failure");
      return;
    }
    LOG.debug("Received and processing Authorization code for state: {}", state);

    // The redirect URL is regenerated for the exchange, because OAuth 2.0 token endpoints require
    // it to match the one sent with the authorization request.
    OAuthTokenResponse response =
        tokenRetriever.retrieveToken(
            oAuthConfiguration,
            authorizationCode,
            ConnectedSystemOAuthRedirectUrlFunction.generateOAuthRedirectUrl());

    // Runs for test and persisted runs alike; whether the token is stored depends on the
    // configuration's isSaveToken.
    storeTokenIfPossible(auditBuilder, oAuthConfiguration, response);

    // Test runs store the whole token response under the state, including any error returned by
    // the token endpoint.
    if (isTestAuth) {
      oAuthConfigurationValidationStore.saveTestResponse(state, response);
    }
  }

  /**
   * A non-test state is looked up as a connected system UUID, and a test state as a key in the
   * validation store.
   */
  private Optional<OAuthConfiguration> getAndLogOAuthConfiguration(
      String state, boolean isTestAuth, OAuthCallbackAuditLogEvent.AuditBuilder auditBuilder) {
    Optional<OAuthConfiguration> oAuthConfiguration =
        !isTestAuth ? getOAuthConfigurationFromCS(state) : getOAuthConfigurationFromTempStore(state);
    logOAuthConfig(auditBuilder, oAuthConfiguration);
    return oAuthConfiguration;
  }

  private void logOAuthConfig(
      OAuthCallbackAuditLogEvent.AuditBuilder auditBuilder,
      Optional<OAuthConfiguration> oAuthConfiguration) {
    oAuthConfiguration.ifPresent(
        value ->
            auditBuilder
                .connectedSystemUuid(value.getCsUuid())
                .connectedSystemName(value.getCsName())
                .scope(value.getScope()));
  }

  /**
   * Records the success or failure metric, then persists the token only when the response has no
   * error and saveToken is set. The audit success flag reflects storage, not the exchange. For
   * example, a response with no error but saveToken false records the success metric yet audits
   * success=false.
   */
  private void storeTokenIfPossible(
      OAuthCallbackAuditLogEvent.AuditBuilder auditBuilder,
      OAuthConfiguration oAuthConfiguration,
      OAuthTokenResponse response) {
    boolean wasStorageSuccessful = false;
    final String token = response.getAccessToken();
    final String expiresIn = response.getExpiresIn();
    final String tokenError = response.getError();
    final String refreshToken = response.getRefreshToken();

    if (Strings.isNullOrEmpty(tokenError)) {
      ProductMetricsAggregatedDataCollector.recordData(
          "connectedSystems.oauth.callback.success");
      if (!Strings.isNullOrEmpty(refreshToken)) {
        ProductMetricsAggregatedDataCollector.recordData(
            "connectedSystems.oauth.callback.refreshToken");
        auditBuilder.refreshToken(true);
      }

      if (oAuthConfiguration.isSaveToken()) {
        try {
          // ObjectNotFoundException is logged and leaves wasStorageSuccessful false; any other
          // exception propagates out of handleResponse.
          connectedSystemExternalSystemService.persistToken(
              oAuthConfiguration.getCsUuid(), token, expiresIn, refreshToken);
          wasStorageSuccessful = true;
          LOG.debug("Access token persisted successfully");
        } catch (ObjectNotFoundException e) {
          LOG.warn("Unable to persist access token", e);
        }
      }
    } else {
      ProductMetricsAggregatedDataCollector.recordData(
          "connectedSystems.oauth.callback.failure");
    }

    // expiresIn is audited exactly as received, including null when the response has none.
    auditBuilder.success(wasStorageSuccessful).tokenExpiration(expiresIn);
  }

  @SuppressFBWarnings(
      value = "CRLF_INJECTION_LOGS",
      justification = "Not feasible to sanitize state passed as an argument")
  private Optional<OAuthConfiguration> getOAuthConfigurationFromTempStore(String state) {
    LOG.debug("Fetching OAuth configurations from a temp store for a state: {}", state);
    Optional<OAuthConfiguration> testConfig = oAuthConfigurationValidationStore.getTestConfig(state);
    if (testConfig.isPresent()) {
      String csUuid = testConfig.get().getCsUuid();
      if (!Strings.isNullOrEmpty(csUuid)) {
        Optional<OAuthConfiguration> savedConfig = getOAuthConfigurationFromCS(csUuid);
        if (savedConfig.isPresent() && savedConfig.get().equalsIgnoringSecret(testConfig.get())) {
          testConfig.get().setSaveToken(true);
        }
      }
    }

    return testConfig;
  }

  @SuppressFBWarnings(
      value = "CRLF_INJECTION_LOGS",
      justification = "Not feasible to sanitize uuid passed as an argument")
  private Optional<OAuthConfiguration> getOAuthConfigurationFromCS(String uuid) {
    LOG.debug("Fetching persisted OAuth configurations from Connected System for: {}", uuid);
    // Reads the current version of the connected system as admin, so the lookup does not depend on
    // the callback user's rights.
    ConnectedSystem cs =
        (ConnectedSystem) SpringSecurityContextHelper.runAsAdmin(
            () -> connectedSystemService.getVersion(uuid, ContentConstants.VERSION_CURRENT));
    if (cs == null) {
      return Optional.empty();
    }

    Dictionary sharedConfigParameters = (Dictionary) API.typedValueToValue(cs.getSharedConfigParameters()).getValue();

    String authType = (String) sharedConfigParameters.getDevariantValue("authType").getValue();

    com.torneno.core.expr.portable.Value isCstOAuth = sharedConfigParameters.getDevariantValue("isCstOAuth");

    // Returns empty only when both conditions hold: the type is not "OAuth 2.0" and isCstOAuth
    // equals FALSE. Example: authType "OAuth 2.0" always passes; any other type passes only when
    // isCstOAuth is not FALSE.
    if (!"OAuth 2.0".equals(authType) && Value.FALSE.equals(isCstOAuth)) {
      return Optional.empty();
    }

    Dictionary authDetails = (Dictionary) sharedConfigParameters.getDevariantValue("authDetails").getValue();

    String clientId = getValueByKey("clientId", authDetails);

    String csName = cs.getName();

    // The client secret is kept as stored; HttpOAuthTokenRetriever.retrieveToken decrypts it
    // before the code exchange.
    com.torneno.core.expr.portable.Value clientSecretValue =
        (com.torneno.core.expr.portable.Value) authDetails.get("clientSecret");

    String tokenUrl = getValueByKey("tokenUrl", authDetails);

    String authUrl = getValueByKey("authUrl", authDetails);

    String scope = getValueByKey("scope", authDetails);

    // Configurations rebuilt from a connected system always have saveToken true, so their tokens
    // are persisted after a successful exchange.
    return Optional.of(
        new OAuthConfiguration()
            .setCsUuid(uuid)
            .setCsName(csName)
            .setClientId(clientId)
            .setClientSecret((String) clientSecretValue.getValue())
            .setAuthorizationUrl(authUrl)
            .setScope(scope)
            .setTokenRequestUrl(tokenUrl)
            .setSaveToken(true));
  }

  /**
   * Casts the value stored under the key to String.
   */
  private String getValueByKey(String key, Dictionary authDetails) {
    return (String) authDetails.get(key).getValue();
  }
}
