// Stand-in for the platform: a checked platform error (TooManyDocumentsException).
package com.torneno.suiteapi.common.exceptions;

public class TooManyDocumentsException extends TalsatraException {
  public TooManyDocumentsException() {
    super();
  }

  public TooManyDocumentsException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
