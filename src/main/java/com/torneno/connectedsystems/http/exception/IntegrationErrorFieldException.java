/*
 * Expression runtime exception that hands its error-code arguments straight to the parent
 * constructor.
 */
package com.torneno.connectedsystems.http.exception;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

public class IntegrationErrorFieldException extends ExpressionRuntimeException {
  public IntegrationErrorFieldException (Object ... errorCodeArgs) {
    super(errorCodeArgs);
  }
}
