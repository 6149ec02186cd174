// Stand-in for the platform: a checked platform error (TalsatraStorageException).
package com.torneno.suiteapi.common.exceptions;

public class TalsatraStorageException extends TalsatraException {
  public TalsatraStorageException() {
    super();
  }

  public TalsatraStorageException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
