// Stand-in for the platform: the unchecked error of an evaluation.
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;

public class ExpressionRuntimeException extends TalsatraRuntimeException {
  private static final long serialVersionUID = 1L;

  public ExpressionRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }

  public ExpressionRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(cause, errorCode, args);
  }

  public ExpressionRuntimeException(String message) {
    super(ErrorCode.GENERIC_ERROR, message);
  }

  /** A generic error whose message is the arguments' text. */
  public ExpressionRuntimeException(Object... args) {
    super(ErrorCode.GENERIC_ERROR, join(args));
  }

  private static String join(Object[] args) {
    StringBuilder sb = new StringBuilder();
    for (Object a : args == null ? new Object[0] : args) {
      sb.append(sb.length() > 0 ? " " : "").append(a);
    }
    return sb.toString();
  }
}
