/*
 * Wraps a DiagnosticsOutputStream and counts every byte written through it, checking each write
 * before passing it to the inner stream. While the committed total is at or below the normal limit
 * no lock is held. The first write that would carry the total past the normal limit must first
 * obtain a per-uuid lock and a shared permit from LargeIntegrationResponseService. Any write that
 * would pass the large limit is rejected. The lock and permit are returned only by close, so
 * callers must close the stream once writing ends.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.streams;

import com.torneno.common.monitoring.ProductMetricsPortableUtils;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponseLockUnavailableException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponsePermitUnavailableException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponseSizeExceededException;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class LargeIntegrationResponseOutputStream extends OutputStream {

  private static final Logger LOG = LoggerFactory.getLogger(LargeIntegrationResponseOutputStream.class);

  /**
   * Receives every write that passes checkLimits; it keeps the bytes and applies its own display
   * and overall limits.
   */
  private final DiagnosticsOutputStream innerOutputStream;
  private final LargeIntegrationResponseService largeResponseService;

  private int normalResponseLimitInBytes;
  private int largeResponseLimitInBytes;
  /**
   * Updated only after checkLimits and the inner write both return, so a rejected write leaves it
   * unchanged and isInLargeResponseMode reflects accepted bytes only.
   */
  private long totalBytesWritten;

  private String integrationUuid;

  /**
   * Set just before each limit exception so close skips the success metric for a stream that
   * failed.
   */
  private boolean exceptionThrown;

  public static final String LARGE_INTEGRATION_RESPONSE_MODE_SUCCESS = "integration.execution.output.jumboMode.success";
  public static final String LARGE_INTEGRATION_RESPONSE_MODE_ERROR = "integration.execution.output.jumboMode.error";

  LargeIntegrationResponseOutputStream(
          DiagnosticsOutputStream innerDiagnosticsOutputStream,
          LargeIntegrationResponseService largeIntegrationResponseService,
          int normalResponseLimit,
          int largeResponseLimit,
          String integrationUuid) throws TalsatraRuntimeException {
    innerOutputStream = innerDiagnosticsOutputStream;
    largeResponseService = largeIntegrationResponseService;
    // Both limits must be positive and normal must not exceed large. Equal values are accepted;
    // then any write past the normal limit also passes the large limit, so it fails on size before
    // a lock is requested.
    if (normalResponseLimit > 0 && largeResponseLimit > 0) {
      if (normalResponseLimit <= largeResponseLimit) {
        this.normalResponseLimitInBytes = normalResponseLimit;
        this.largeResponseLimitInBytes = largeResponseLimit;
      } else {
        throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "Invalid parameter: normalResponseLimit should be not larger than largeResponseLimit");
      }
    } else {
      throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "Invalid parameter: limit must be a positive integer");
    }
    // Assert.hasText throws IllegalArgumentException for a null, empty or whitespace uuid, since
    // the uuid keys the lock in the service.
    Assert.hasText(integrationUuid, "IntegrationUuid must not be empty");
    this.integrationUuid = integrationUuid;
  }

  public DiagnosticsOutputStream getInnerDiagnosticsOutputStream() {
    return innerOutputStream;
  }

  public int getNormalResponseLimitInBytes() {
    return normalResponseLimitInBytes;
  }

  public int getLargeResponseLimitInBytes() {
    return largeResponseLimitInBytes;
  }

  @Override
  public void write(byte[] b) {
    // The prospective total is checked before any byte reaches the inner stream. For example, with
    // the factory's normal limit of 5242881, a committed total of 5242880 and a 2-byte array give
    // 5242882, which triggers the lock request.
    long newTotalWritten = totalBytesWritten + b.length;
    checkLimits(newTotalWritten);
    innerOutputStream.write(b);
    totalBytesWritten = newTotalWritten;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    long newTotalWritten = totalBytesWritten + len;
    checkLimits(newTotalWritten);
    innerOutputStream.write(b, off, len);
    totalBytesWritten = newTotalWritten;
  }

  @Override
  public void write(int b) {
    long newTotalWritten = totalBytesWritten + 1;
    checkLimits(newTotalWritten);
    innerOutputStream.write(b);
    totalBytesWritten = newTotalWritten;
  }

  @Override
  public void close() {
    // Large mode can only be reached after a lock was acquired, so this releases exactly the lock
    // and permit taken in checkLimits. That also holds when a later write failed on the large
    // limit while the lock was held.
    if (isInLargeResponseMode()) {
      largeResponseService.releaseLock(integrationUuid);
      if (!exceptionThrown) {
        ProductMetricsPortableUtils.recordData(LARGE_INTEGRATION_RESPONSE_MODE_SUCCESS);
      }
      LOG.debug("Successfully unlocked large response lock for uuid '{}' on thread {} '{}'",
              integrationUuid, Thread.currentThread().getId(), Thread.currentThread().getName());
    }
    // The inner close may throw if its own count exceeds its overall limit; it runs after the
    // release so the lock is already returned.
    innerOutputStream.close();
  }

  private void checkLimits(long newTotalBytesWritten) {
    // The large limit is tested first, so a single write that jumps past both limits fails without
    // taking a lock.
    if (newTotalBytesWritten > largeResponseLimitInBytes) {
      ProductMetricsPortableUtils.recordData(LARGE_INTEGRATION_RESPONSE_MODE_ERROR);
      LOG.warn("Response size exceeded the large response limit for uuid '{}' on thread {} '{}'",
              integrationUuid, Thread.currentThread().getId(), Thread.currentThread().getName());
      exceptionThrown = true;
      throw new LargeIntegrationResponseSizeExceededException(normalResponseLimitInBytes, largeResponseLimitInBytes);
    } else if (!isInLargeResponseMode() && newTotalBytesWritten > normalResponseLimitInBytes) {
      // Only asked for while not yet in large mode, so a stream requests the lock again only if an
      // earlier attempt failed and left the total unchanged.
      LargeIntegrationResponseService.LockAcquisitionStatus status = largeResponseService.tryAcquireLock(integrationUuid);
      // On a failed status the service has not kept a permit, so nothing needs releasing here.
      if (LargeIntegrationResponseService.LockAcquisitionStatus.LOCK_ACQUIRED != status) {
        exceptionThrown = true;
        if (LargeIntegrationResponseService.LockAcquisitionStatus.LOCK_UNAVAILABLE == status) {
          LOG.warn("Could not acquire large response lock for uuid '{}' on thread {} '{}' because another thread "
                  + "is currently in large response mode", integrationUuid, Thread.currentThread().getId(), Thread.currentThread().getName());
          throw new LargeIntegrationResponseLockUnavailableException(normalResponseLimitInBytes, largeResponseLimitInBytes);
        } else if (LargeIntegrationResponseService.LockAcquisitionStatus.PERMIT_UNAVAILABLE == status) {
          LOG.warn("Could not acquire large response permit for uuid '{}' on thread {} '{}' because the number of "
                  + "concurrent large response modes has reached the maximum", integrationUuid, Thread.currentThread().getId(), Thread.currentThread().getName());
          throw new LargeIntegrationResponsePermitUnavailableException(largeResponseService.getMaxInFlightLargeIntegrationResponses(),
                  normalResponseLimitInBytes, largeResponseLimitInBytes);
        } else {
          // Covers any status the two branches above do not handle.
          throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "Unknown LockAcquisitionStatus received: " + status);
        }
      } else {
        LOG.debug("Successfully acquired large response lock for uuid '{}' on thread {} '{}'",
                integrationUuid, Thread.currentThread().getId(), Thread.currentThread().getName());
      }
    }
  }

  /**
   * Derived from the committed total rather than a flag, so it turns true only once a write past
   * the normal limit has succeeded.
   */
  private boolean isInLargeResponseMode() {
    return totalBytesWritten > normalResponseLimitInBytes;
  }
}
