// Stand-in for the platform: a checked platform error (DuplicateExpressionException).
package com.torneno.suiteapi.common.exceptions;

public class DuplicateExpressionException extends TalsatraException {
  public DuplicateExpressionException() {
    super();
  }

  public DuplicateExpressionException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
