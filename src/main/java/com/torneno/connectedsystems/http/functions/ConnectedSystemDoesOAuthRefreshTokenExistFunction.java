/*
 * Script function that reports whether a refresh token is stored for a given connected-system
 * identifier. Eval reads the single argument as a string and asks the external-system service for
 * the token. It then returns only a boolean script value that says whether a token came back,
 * never the token itself.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.core.API;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.util.Optional;

public class ConnectedSystemDoesOAuthRefreshTokenExistFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_does_oauth_refresh_token_exist_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Marked transient, so it is not written when the function is serialized and is set only through
   * the constructor.
   */
  private transient ConnectedSystemExternalSystemService connectedSystemExternalSystemService;

  public ConnectedSystemDoesOAuthRefreshTokenExistFunction(ConnectedSystemExternalSystemService connectedSystemExternalSystemService) {
    this.connectedSystemExternalSystemService = connectedSystemExternalSystemService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    ParameterCountException.checkBackwardsCompatible(value, 1, 1);
    // The argument's raw value is cast directly, so a non-string argument fails with a
    // ClassCastException before the lookup runs.
    String uuid = (String) value[0].getValue();
    Optional<String> refreshToken = connectedSystemExternalSystemService.getOAuthRefreshToken(uuid);
    // An empty Optional gives false; any present token, even an empty string, gives true.
    TypedValue tv = new TypedValue(TalsatraTypeLong.BOOLEAN, refreshToken.isPresent());
    return API.typedValueToValue(tv);
  }
}
