/*
 * Expression function that takes one connected-system uuid and asks the external-system store
 * whether credentials exist for the script context's effective user. It reads that user from the
 * evaluation context, not from the Spring security context.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.external.service.ExternalSystemService;

/**
 * Returns whether the current user has authorized the OAuth connected system, that is, whether
 * tokens are stored for the user under the connected system's UUID.
 * <p>
 * Example: is_oauth_authorized("3a3b2c1d-...")
 */
public class ConnectedSystemOAuthAuthorizedFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "is_oauth_authorized";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient ExternalSystemService externalSystemService;

  public ConnectedSystemOAuthAuthorizedFunction(ExternalSystemService externalSystemService) {
    this.externalSystemService = externalSystemService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Exactly one argument is required; any other count fails before the store is asked.
    ParameterCountException.check(value, 1, 1);
    // The argument must resolve to text or null; a number or other type fails the cast.
    String connectedSystemUuid = (String) Devariant.devariant(value[0]).getValue();
    // A null or empty uuid returns false without a store lookup.
    if (connectedSystemUuid == null || connectedSystemUuid.isEmpty()) {
      return Value.FALSE;
    }
    boolean authorized = externalSystemService.hasUserCredentials(connectedSystemUuid, context.getEffectiveUsername());
    return authorized ? Value.TRUE : Value.FALSE;
  }
}
