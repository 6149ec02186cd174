// Stand-in for the platform: an unchecked encryption error (EncryptionException).
package com.torneno.suiteapi.common.exceptions;

public class EncryptionException extends RuntimeException {
  public EncryptionException(String message) {
    super(message);
  }

  public EncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
