/*
 * Script function that builds the authorization URL for an OAuth authorization-code request. With
 * one argument, it resolves the saved connected system's configuration, and the state is that
 * system's UUID. With three arguments (UUID, name, configuration dictionary), it builds a fresh
 * configuration, stamps the UUID and name on it, and saves it to the validation store; the
 * returned test id becomes the state. Both forms then add the shared redirect URL and append
 * response_type=code, client_id, redirect_uri, scope and state to the configured authorization
 * URL. The result is a string value, and its state parameter is what the session-response function
 * later reads back.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemUtils;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.utils.OAuthConfigurationResolver;
import com.torneno.connectedsystems.utils.OAuthConfigurationResolverBase;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

public class ConnectedSystemOAuthAuthorizationUrlFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "get_oauth_authorization_url";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient OAuthConfigurationValidationStore oAuthConfigurationValidationStore;
  private final transient OAuthConfigurationResolver oAuthConfigurationResolver;

  private final transient ConnectedSystemUtils connectedSystemUtils;

  public ConnectedSystemOAuthAuthorizationUrlFunction(OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
                                                      ConnectedSystemService connectedSystemService, OAuthConfigurationResolver oAuthConfigurationResolver) {
    this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
    this.connectedSystemUtils = new ConnectedSystemUtils(connectedSystemService);
    this.oAuthConfigurationResolver = oAuthConfigurationResolver;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {

    // One to three arguments pass here, but the else branch checks again for exactly three, so a
    // two-argument call fails there.
    ParameterCountException.check(value, 1, 3);

    OAuthConfiguration configData;
    String state;
    if (value.length == 1) {
      // The single-argument form goes through Devariant and the shared lookup helper, as the
      // auth-type function does, before resolving the stored configuration.
      Value csIdentifier = Devariant.devariant(value[0]);
      ConnectedSystem connectedSystem = connectedSystemUtils.getConnectedSystem(csIdentifier);
      configData = oAuthConfigurationResolver.resolve(connectedSystem);
      state = getOauthSessionUuid(configData);
    } else {
      ParameterCountException.check(value, 3, 3);
      // The identifier and the name are taken from each value's toString, unlike the dictionary,
      // which is read through its runtime value.
      String csUuid = value[0].toString();
      String csName = value[1].toString();
      // A third argument that is not a dictionary fails here with a ClassCastException.
      Dictionary oauthConfigDictionary = (Dictionary) value[2].getRuntimeValue().getValue();
      // A new OAuthConfiguration is filled only from the dictionary, so nothing from a saved
      // connected system is merged in.
      configData = OAuthConfigurationResolverBase.createConfigFromDictionary(new OAuthConfiguration(), oauthConfigDictionary);
      state = getOauthSessionUuid(csUuid, csName, configData);
    }

    // The redirect URL comes from the redirect-URL function and is the same for both call forms.
    String redirectUrl = ConnectedSystemOAuthRedirectUrlFunction.generateOAuthRedirectUrl();

    try {
      String url = generateOAuthAuthorizationUrl(configData, state, redirectUrl);
      return API.typedValueToValue(new TypedValue(TalsatraTypeLong.STRING, url));
    } catch (URISyntaxException e) {
      throw new ScriptException(e);
    }
  }

  public static String generateOAuthRedirectUrlPlaceholderUnused() {
    return null;
  }

  /**
   * A saved connected system's state is its UUID: the callback reads a state without the test
   * prefix as the UUID of the connected system whose configuration it loads and saves the token to.
   */
  private String getOauthSessionUuid(OAuthConfiguration oAuthConfiguration) {
    return oAuthConfiguration.getCsUuid();
  }

  /**
   * An unsaved configuration is kept in the session's test store; its test id is the state, which
   * the callback and the session function look up there.
   */
  private String getOauthSessionUuid(String csUuid, String csName, OAuthConfiguration oAuthConfiguration) {
    // UUID and name must be set before saving, so the stored test configuration carries them for
    // later lookups by test id.
    oAuthConfiguration.setCsUuid(csUuid).setCsName(csName);
    return oAuthConfigurationValidationStore.saveTestConfig(oAuthConfiguration);
  }

  private String generateOAuthAuthorizationUrl(OAuthConfiguration oAuthConfiguration, String state, String redirectUrl)
      throws URISyntaxException {
    // The parameters are appended after any query already present on the configured authorization
    // URL, in the order listed.
    return new URIBuilder(oAuthConfiguration.getAuthorizationUrl())
        .addParameter("response_type", "code")
        .addParameter("client_id", oAuthConfiguration.getClientId())
        .addParameter("redirect_uri", redirectUrl)
        .addParameter("scope", oAuthConfiguration.getScope())
        .addParameter("state", state)
        .build()
        .toString();
  }
}
