// Stand-in for the platform: a checked platform error (InvalidGroupException).
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends TalsatraException {
  public InvalidGroupException() {
    super();
  }

  public InvalidGroupException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
