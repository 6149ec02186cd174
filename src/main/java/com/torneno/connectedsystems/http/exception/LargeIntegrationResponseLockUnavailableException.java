/*
 * Large-response size error with the same limits and equality as its parent, differing only in the
 * message bundle key it reports.
 */
package com.torneno.connectedsystems.http.exception;

public class LargeIntegrationResponseLockUnavailableException extends LargeIntegrationResponseSizeExceededException {
  public LargeIntegrationResponseLockUnavailableException(
      int normalResponseLimitInBytes,
      int largeResponseLimitInBytes) {

    super(normalResponseLimitInBytes, largeResponseLimitInBytes);
  }

  @Override
  public String getBundleKey() {
    return "largeIntegrationResponseLockUnavailable";
  }
}
