/*
 * Exposes the known AWS region codes to the expression language as a system-domain function that
 * returns them as a list of text.
 */
package com.torneno.connectedsystems.http.aws4auth;

import com.torneno.connectedsystems.constants.AwsRegions;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetAwsRegionsFunction extends Function {
  private static final long serialVersionUID = 1L;

  private static final String FN_NAME = "connectedsystems_getAwsRegionCodes";

  /**
   * Pairs the name above with the SYS domain to form the identifier of this function.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public GetAwsRegionsFunction() {}

  /**
   * Parameters, eval path and script context are all unused, so every call returns the same list
   * whatever arguments it gets.
   */
  public Value eval(EvalPath evalPath, Value[] params, TalsatraScriptContext asc) throws ScriptException {
    String[] awsRegionCodes = AwsRegions.getRegionCodes();
    return Type.LIST_OF_STRING.valueOf(awsRegionCodes);
  }
}
