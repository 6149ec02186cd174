/*
 * Large-response size error that also carries the maximum permit count, reported under its own
 * bundle key and included in equality and hashing.
 */
package com.torneno.connectedsystems.http.exception;

import java.util.Objects;

public class LargeIntegrationResponsePermitUnavailableException extends LargeIntegrationResponseSizeExceededException {
  /**
   * Set once by the constructor and read through getMaxNumPermits; hashCode mixes it with the
   * parent's hash.
   */
  int maxNumPermits;

  public LargeIntegrationResponsePermitUnavailableException(
      int maxNumPermits,
      int normalResponseLimitInBytes,
      int largeResponseLimitInBytes) {

    super(normalResponseLimitInBytes, largeResponseLimitInBytes);
    this.maxNumPermits = maxNumPermits;
  }

  public int getMaxNumPermits() {
    return this.maxNumPermits;
  }

  @Override
  public String getBundleKey() {
    return "largeIntegrationResponsePermitUnavailable";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison keeps instances of the parent or its other subclass from ever
    // equaling this one.
    if (o == null || getClass() != o.getClass()) return false;
    LargeIntegrationResponsePermitUnavailableException that = (LargeIntegrationResponsePermitUnavailableException) o;
    // Equality here checks the class, the parent's equality (its large limit) and the permit count.
    return super.equals(o) && maxNumPermits == that.maxNumPermits;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), maxNumPermits);
  }
}
