/*
 * Script function that reads the stored outcome of an OAuth configuration test and reports it as a
 * dictionary. The second argument, an auth type label, decides how the test id is found. For
 * "OAuth 2.0" the first argument is an authorization URL and the test id is its state query
 * parameter. For the three other accepted labels, the first argument is the test id itself. The
 * test id is looked up in the validation store, and the result holds status, error,
 * errorDescription, errorUri and isRefreshTokenProvided.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.common.net.URI;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.core.Constants;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class ConnectedSystemGetOAuthResponseFromSessionFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_get_oauth_config_from_session_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

  /**
   * Names are lower-cased into the returned status string, so SUCCESS becomes "success" and
   * NO_RESPONSE becomes "no_response".
   */
  private enum OAuthStatus {
    SUCCESS,
    NO_RESPONSE,
    ERROR
  }

  public ConnectedSystemGetOAuthResponseFromSessionFunction(
      OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    ParameterCountException.checkBackwardsCompatible(value, 2, 2);
    String testId;

    String authTypeString = (String) value[1].getValue();

    // The literal is compared first, so a null auth type falls through to the final else and
    // raises "Invalid Auth Type".
    if ("OAuth 2.0".equals(authTypeString)) {
      String authUrlString = (String) value[0].getValue();
      try {
        // A URL whose query holds state=abc gives the test id abc; a parse failure or any other
        // exception here is rethrown as a ScriptException.
        URI authUrl = new URI(authUrlString);
        testId = authUrl.getQueryParameterValue("state");
      } catch (Exception e) {
        throw new ScriptException(e);
      }
    } else if ("OAuth Client Credentials Grant".equals(authTypeString)) {
      testId = (String) value[0].getValue();
    } else if ("Google Service Account".equals(authTypeString)) {
      testId = (String) value[0].getValue();
    } else if ("OAuth 2.0: SAML Bearer Assertion as Authorization Grant".equals(authTypeString)) {
      testId = (String) value[0].getValue();
    } else {
      throw new ScriptException("Invalid Auth Type");
    }

    Optional<OAuthTokenResponse> tokenResponse = oAuthConfigurationValidationStore.getTestResponse(testId);
    String error;
    // Both default to empty strings so the no-response branch still returns strings; only error
    // gets a value of its own there.
    String errorDesc = "";
    String errorUri = "";
    OAuthStatus status;
    // Stays false when no response is stored; the flag holds Constants integers that Type.BOOLEAN
    // turns into a boolean value.
    Integer isRefreshTokenProvided = Constants.BOOLEAN_FALSE;
    if (tokenResponse.isPresent()) {
      OAuthTokenResponse response = tokenResponse.get();
      error = response.getError();
      errorDesc = response.getErrorDescription();
      errorUri = response.getErrorUri();
      // A null or empty error counts as success even if other fields are set; any non-empty error
      // gives ERROR, even when a token is present.
      status = StringUtils.isEmpty(error) ? OAuthStatus.SUCCESS : OAuthStatus.ERROR;
      isRefreshTokenProvided = Strings.isNullOrEmpty(response.getRefreshToken()) ? Constants.BOOLEAN_FALSE : Constants.BOOLEAN_TRUE;
    } else {
      error = "no_response";
      status = OAuthStatus.NO_RESPONSE;
    }
    // Locale.US keeps lower-casing of the status independent of the JVM default locale.
    return DictionaryBuilder.builder()
        .add("status", Type.STRING.valueOf(status.toString().toLowerCase(Locale.US)))
        .add("error", Type.STRING.valueOf(error))
        .add("errorDescription", Type.STRING.valueOf(errorDesc))
        .add("errorUri", Type.STRING.valueOf(errorUri))
        .add("isRefreshTokenProvided", Type.BOOLEAN.valueOf(isRefreshTokenProvided))
        .buildValue();
  }
}
