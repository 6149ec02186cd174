/*
 * Zero-argument expression function that returns the OAuth callback URL, built by appending the
 * callback path to the suite base URI read from SuiteConfiguration. The builder is static so code
 * outside expression evaluation can get the same URL.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.OAuthConstants;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Returns the URL the OAuth authorization server redirects to after the user grants access: the
 * suite base URL followed by /oauth/callback.
 * <p>
 * Example: get_oauth_redirect_url()
 */
public class ConnectedSystemOAuthRedirectUrlFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "get_oauth_redirect_url";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Any argument makes the call fail; the function takes none.
    ParameterCountException.check(value, 0, 0);
    return Type.STRING.valueOf(generateOAuthRedirectUrl());
  }

  public static String generateOAuthRedirectUrl() {
    SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    // The two parts are joined as plain strings, so the base URI's exact form, including any
    // trailing slash, carries into the result.
    return suiteConfiguration.getSuiteBaseUri() + OAuthConstants.CALLBACK_PATH;
  }
}
