/*
 * Holds the rule-input key names for the success and error callbacks, and the expression values
 * that reference them as ri!onSuccess and ri!onError.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class OutboundIntegrationExpressionUtils {

  private OutboundIntegrationExpressionUtils() {}

  public static final String ON_SUCCESS_KEY = "onSuccess";
  public static final String ON_ERROR_KEY = "onError";
  public static final String RI_BANG = "ri!";

  public static final Value<String> ON_SUCCESS_BINDING = Type.EXPRESSION.valueOf(RI_BANG + ON_SUCCESS_KEY);
  public static final Value<String> ON_ERROR_BINDING = Type.EXPRESSION.valueOf(RI_BANG + ON_ERROR_KEY);
}
