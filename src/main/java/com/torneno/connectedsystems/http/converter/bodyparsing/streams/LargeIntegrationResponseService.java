/*
 * Controls entry into large-response mode in two ways. A semaphore caps how many large responses
 * are in flight across all uuids, and a per-uuid ReentrantLock, matched case-insensitively, lets
 * only one thread hold a given uuid. tryAcquireLock takes a permit and then the lock, and gives
 * the permit back if the lock is busy. releaseLock undoes both, and must be called on the thread
 * that acquired the lock, because ReentrantLock.unlock requires the owning thread.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.streams;

import com.torneno.connectedsystems.http.IntegrationsConfInterface;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LargeIntegrationResponseService {

  private static final Logger LOG = LoggerFactory.getLogger(LargeIntegrationResponseService.class);

  /**
   * Starts with one permit per allowed in-flight large response; each held lock holds one permit.
   */
  private Semaphore maxInFlightSemaphore;
  /**
   * Entries are added on first use and are not removed by this class; getNumLocks reports their
   * count.
   */
  private ConcurrentMap<String, ReentrantLock> integrationUuidToLockMap;

  private int maxInFlightLargeIntegrationResponses;

  public LargeIntegrationResponseService(IntegrationsConfInterface conf) {
    maxInFlightLargeIntegrationResponses = conf.getMaxInFlightLargeIntegrationResponses();
    init(maxInFlightLargeIntegrationResponses);
  }

  public LargeIntegrationResponseService(int maxInFlightLargeIntegrationResponses) {
    this.maxInFlightLargeIntegrationResponses = maxInFlightLargeIntegrationResponses;
    init(maxInFlightLargeIntegrationResponses);
  }

  private void init(int maxInFlightLargeIntegrationResponses) {
    maxInFlightSemaphore = new Semaphore(maxInFlightLargeIntegrationResponses);
    // The capacity is only a sizing hint; the map accepts any number of uuids.
    integrationUuidToLockMap = new ConcurrentHashMap<>(maxInFlightLargeIntegrationResponses);
  }

  public LockAcquisitionStatus tryAcquireLock(String uuid) {
    if (StringUtils.isBlank(uuid)) {
      LOG.error("TryAcquireLock called without a uuid by thread {} '{}'.  This should never happen.",
              Thread.currentThread().getId(), Thread.currentThread().getName());
      throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "Could not acquire lock due to blank uuid input");
    }
    // Lowercasing makes uuids that differ only in case share one lock.
    String lowercaseUuid = uuid.toLowerCase();
    // The permit is taken first and without blocking, so a full service returns PERMIT_UNAVAILABLE
    // without touching the lock map.
    boolean acquiredSemaphore = maxInFlightSemaphore.tryAcquire();
    if (!acquiredSemaphore) {
      return LockAcquisitionStatus.PERMIT_UNAVAILABLE;
    }
    // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with the same uuid get
    // the same lock.
    ReentrantLock lock = integrationUuidToLockMap.computeIfAbsent(lowercaseUuid, k -> new ReentrantLock());
    // tryLock does not block. A thread that already holds this lock succeeds again, raising the
    // hold count and taking another permit.
    boolean acquiredLock = lock.tryLock();
    if (acquiredLock) {
      return LockAcquisitionStatus.LOCK_ACQUIRED;
    } else {
      // Returns the permit taken above so a failed attempt does not use up capacity.
      maxInFlightSemaphore.release();
      return LockAcquisitionStatus.LOCK_UNAVAILABLE;
    }
  }

  public void releaseLock(String uuid) {
    if (StringUtils.isBlank(uuid)) {
      LOG.error("ReleaseLock called without a uuid by thread {} '{}'.  This should never happen.",
              Thread.currentThread().getId(), Thread.currentThread().getName());
      throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "Could not release lock due to blank uuid input");
    }
    String lowercaseUuid = uuid.toLowerCase();
    ReentrantLock lock = integrationUuidToLockMap.get(lowercaseUuid);
    if (null == lock) {
      LOG.error("Lock was not found for uuid '{}' on thread {} '{}'.  This should never happen.",
              lowercaseUuid, Thread.currentThread().getId(), Thread.currentThread().getName());
      throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "Failed to release lock because no lock was not found for uuid " + uuid);
    }
    // unlock throws IllegalMonitorStateException if the current thread does not hold the lock; in
    // that case the permit below is not released.
    lock.unlock();
    maxInFlightSemaphore.release();
  }

  public int getNumLocks() {
    return integrationUuidToLockMap.size();
  }

  public int getNumAvailablePermits() {
    return maxInFlightSemaphore.availablePermits();
  }

  public int getMaxInFlightLargeIntegrationResponses() {
    return maxInFlightLargeIntegrationResponses;
  }

  /**
   * The result of tryAcquireLock: success, no free permit, or the uuid's lock held by another
   * thread.
   */
  public enum LockAcquisitionStatus {
    LOCK_ACQUIRED,
    PERMIT_UNAVAILABLE,
    LOCK_UNAVAILABLE
  }
}
