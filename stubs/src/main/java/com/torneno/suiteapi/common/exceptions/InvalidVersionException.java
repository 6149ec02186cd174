// Stand-in for the platform: a checked platform error (InvalidVersionException).
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends TalsatraException {
  public InvalidVersionException() {
    super();
  }

  public InvalidVersionException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
