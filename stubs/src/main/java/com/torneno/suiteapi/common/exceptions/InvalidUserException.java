// Stand-in for the platform: a checked platform error (InvalidUserException).
package com.torneno.suiteapi.common.exceptions;

public class InvalidUserException extends TalsatraException {
  public InvalidUserException() {
    super();
  }

  public InvalidUserException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
