// Stand-in for the platform: a checked platform error (PrivilegeException).
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends TalsatraException {
  public PrivilegeException() {
    super();
  }

  public PrivilegeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
