// Stand-in for the platform: a checked platform error (StorageLimitException).
package com.torneno.suiteapi.common.exceptions;

public class StorageLimitException extends TalsatraException {
  public StorageLimitException() {
    super();
  }

  public StorageLimitException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
