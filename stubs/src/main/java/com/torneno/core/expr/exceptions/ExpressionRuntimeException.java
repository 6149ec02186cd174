// Stand-in for the platform: the unchecked error of an evaluation.
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;

public class ExpressionRuntimeException extends TalsatraRuntimeException {
  private static final long serialVersionUID = 1L;

  public ExpressionRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }

  public ExpressionRuntimeException(String message) {
    super(ErrorCode.GENERIC_ERROR, message);
  }
}
