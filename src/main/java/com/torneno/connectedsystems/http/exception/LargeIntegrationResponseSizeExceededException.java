/*
 * Response-size error for large integration responses that holds both the normal and the large
 * byte limits. It reports the large limit, in whole megabytes, as the message argument. Equality
 * and hashing add only the large limit to the parent's checks.
 */
package com.torneno.connectedsystems.http.exception;

import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;

import java.util.Objects;

public class LargeIntegrationResponseSizeExceededException extends HttpBodySizeThresholdExceededException {

  protected int normalResponseLimitInBytes;
  protected int largeResponseLimitInBytes;
  /**
   * Limits are converted with integer division by this value, so partial megabytes are dropped:
   * 1572864 bytes gives 1.
   */
  private static int MEGABYTE_IN_BYTES = 1024 * 1024;

  public LargeIntegrationResponseSizeExceededException(
      int normalResponseLimitInBytes,
      int largeResponseLimitInBytes) {

    super(HttpCommunicationDirection.RESPONSE, getLimitDisplayForm(largeResponseLimitInBytes));
    this.normalResponseLimitInBytes = normalResponseLimitInBytes;
    this.largeResponseLimitInBytes = largeResponseLimitInBytes;
  }

  public static int convertBytesToMegabytes(int numBytes) {
    return numBytes / MEGABYTE_IN_BYTES;
  }

  public int getNormalResponseLimitInMb() {
    return convertBytesToMegabytes(normalResponseLimitInBytes);
  }

  public int getLargeResponseLimitInMb() {
    return convertBytesToMegabytes(largeResponseLimitInBytes);
  }

  @Override
  public String getBundleKey() {
    return "largeIntegrationResponseSizeExceeded";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // normalResponseLimitInBytes is not compared, so two instances that differ only in the normal
    // limit are equal.
    if (!super.equals(o)) return false;
    LargeIntegrationResponseSizeExceededException that = (LargeIntegrationResponseSizeExceededException) o;
    return this.largeResponseLimitInBytes == that.largeResponseLimitInBytes;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), largeResponseLimitInBytes);
  }

  /**
   * Builds the display text; for example, 10485760 bytes becomes "10 MB".
   */
  private static String getLimitDisplayForm(int largeResponseLimitInBytes) {
    return String.format(
        "%d MB",
        convertBytesToMegabytes(largeResponseLimitInBytes)
    );
  }
}
