// Stand-in for the platform: an expression names a variable that is not bound.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class InvalidVariableScriptException extends ExpressionRuntimeException {
  private static final long serialVersionUID = 1L;
  private final String invalidVariable;

  public InvalidVariableScriptException(String invalidVariable) {
    super(ErrorCode.EE_INVALID_VARIABLE, invalidVariable);
    this.invalidVariable = invalidVariable;
  }

  public String getInvalidVariable() {
    return invalidVariable;
  }
}
