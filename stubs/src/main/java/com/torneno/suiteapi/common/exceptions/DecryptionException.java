// Stand-in for the platform: an unchecked encryption error (DecryptionException).
package com.torneno.suiteapi.common.exceptions;

public class DecryptionException extends RuntimeException {
  public DecryptionException(String message) {
    super(message);
  }

  public DecryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
