/*
 * Reaction function that tests an OAuth client credentials setup from an auth-details dictionary
 * and an optional connected-system uuid. It builds an OAuthConfiguration, saves it in the
 * validation store to obtain the state key, asks the token retriever for a system token, and saves
 * the response under that state so the test result can be read later. A successful token is also
 * persisted for the connected system, and a metric records success or failure.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.http.audit.OAuthClientCredentialsProductMetricsLogger;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.exceptions.ObjectNotFoundException;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

import com.google.common.base.Strings;

/**
 * Tests an OAuth 2.0 client credentials configuration: stores it as a test in the
 * OAuthConfigurationValidationStore, requests a system access token with it, stores the response
 * under the test and, on success, persists the token for the connected system.
 * <p>
 * e.g., fv!call(system.connectedSystem.authorizeClientCredentials, {
 *     authDetails: <authDetails>,
 *     csUuid: <csUuid>
 * })
 * <p>
 * Returns the test identifier.
 */
public class ConnectedSystemOAuthClientCredentialAuthorizationFunction implements ReactionFunction {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(ConnectedSystemOAuthClientCredentialAuthorizationFunction.class);
  private static final String FN_NAME = "system.connectedSystem.authorizeClientCredentials";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Appended to the client-credential test metric to record the outcome.
   */
  public static final String SUCCESS_SUFFIX = ".success";
  public static final String FAILURE_SUFFIX = ".failure";

  /**
   * Transient, so these collaborators are not part of the serialized form and are set only through
   * the constructor.
   */
  private transient HttpOAuthTokenRetriever httpOAuthTokenRetriever;
  private transient ConnectedSystemExternalSystemService connectedSystemExternalSystemService;
  private transient OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

  public ConnectedSystemOAuthClientCredentialAuthorizationFunction(
      HttpOAuthTokenRetriever httpOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    this.httpOAuthTokenRetriever = httpOAuthTokenRetriever;
    this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
    this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
  }

  @Override
  public String getKey() {
    return FN_NAME;
  }

  @Override
  public Value activate(Value[] value) {
    // Exactly two arguments: the auth-details dictionary first, then the connected-system uuid.
    ParameterCountException.check(value, 2, 2);
    Dictionary authDetails = (Dictionary) Devariant.devariant(value[0]).getValue();
    String csUuid = (String) Devariant.devariant(value[1]).getValue();

    // Each dictionary value is cast to String, so a non-text value under one of these keys fails
    // here, before anything is saved.
    OAuthConfiguration oAuthConfiguration = new OAuthConfiguration()
        .setCsUuid(csUuid)
        .setClientId((String) authDetails.getAtKey("clientId"))
        .setClientSecret((String) authDetails.getAtKey("clientSecret"))
        .setTokenRequestUrl((String) authDetails.getAtKey("tokenUrl"))
        .setScope((String) authDetails.getAtKey("scope"))
        .setIncludeScope(ConnectedSystemAuthUtil.getIncludeScopeFromAuthDetails(authDetails))
        .setAdditionalParams(ConnectedSystemAuthUtil.extractAdditionalParams(authDetails));

    // The config is saved before the token request, so the state key exists even when the request
    // fails.
    String state = oAuthConfigurationValidationStore.saveTestConfig(oAuthConfiguration);
    OAuthTokenResponse oAuthTokenResponse;
    try {
      oAuthTokenResponse = httpOAuthTokenRetriever.retrieveSystemToken(oAuthConfiguration);
    } catch (UnsupportedEncodingException e) {
      // An encoding failure while building the token request is rethrown unchecked, and no
      // response is saved for this state.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    // Saved before the success check, so failed responses are recorded under the test as well.
    oAuthConfigurationValidationStore.saveTestResponse(state, oAuthTokenResponse);

    if (oAuthTokenResponse.isSuccess()) {
      OAuthClientCredentialsProductMetricsLogger.logClientCredentialTest(SUCCESS_SUFFIX);
      // An empty uuid means a test with no connected system: nothing is persisted and only the
      // state is returned.
      if (!Strings.isNullOrEmpty(csUuid)) {
        try {
          // A whitespace-only uuid passes the check above but is rejected inside
          // persistSystemToken, ending up in the catch below.
          connectedSystemExternalSystemService.persistSystemToken(csUuid, oAuthTokenResponse.getAccessToken());
        } catch (ObjectNotFoundException e) {
          // A failed persist is only logged at debug level; the caller still gets the state key of
          // a successful test.
          LOG.debug("Failed to persist system access token", e);
        }
      }
    } else {
      OAuthClientCredentialsProductMetricsLogger.logClientCredentialTest(FAILURE_SUFFIX);
    }
    return Type.STRING.valueOf(state);
  }
}
