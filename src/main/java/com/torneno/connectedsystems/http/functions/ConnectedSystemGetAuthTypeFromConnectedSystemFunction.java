/*
 * Script function that looks up a connected system and returns the authType entry from its shared
 * configuration parameters. The single argument goes through Devariant and is resolved by a
 * ConnectedSystemUtils built from the injected service. The shared parameters, a typed value, are
 * then converted to a script Dictionary, and the authType entry is returned as stored.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemUtils;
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

public class ConnectedSystemGetAuthTypeFromConnectedSystemFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "get_authType_from_connectedSystem";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient ConnectedSystemUtils connectedSystemUtils;

  public ConnectedSystemGetAuthTypeFromConnectedSystemFunction(ConnectedSystemService connectedSystemService) {
    // The helper is built once per function instance and is transient, so it is not serialized.
    connectedSystemUtils = new ConnectedSystemUtils(connectedSystemService);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    ParameterCountException.check(value, 1, 1);
    // Devariant is applied before lookup, so the identifier is resolved from the unwrapped value
    // rather than the raw argument.
    Value csIdentifier = Devariant.devariant(value[0]);
    ConnectedSystem connectedSystem = connectedSystemUtils.getConnectedSystem(csIdentifier);
    Dictionary sharedConfigParameters = (Dictionary) API.typedValueToValue(connectedSystem.getSharedConfigParameters()).getValue();
    // The cast assumes the stored entry is a Value; what comes back when authType is missing
    // depends on Dictionary.get.
    return (Value) sharedConfigParameters.get("authType");
  }
}
