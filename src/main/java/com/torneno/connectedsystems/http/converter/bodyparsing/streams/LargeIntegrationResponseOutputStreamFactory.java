/*
 * Builds LargeIntegrationResponseOutputStream instances that all share one
 * LargeIntegrationResponseService, so locks and permits are counted across every stream it
 * creates. The normal limit and the inner stream settings are fixed; the large limit comes from
 * the caller or from configuration.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.streams;

import com.torneno.connectedsystems.http.IntegrationsConfInterface;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class LargeIntegrationResponseOutputStreamFactory {

  private final LargeIntegrationResponseService largeIntegrationResponseService;
  IntegrationsConfInterface conf;

  public LargeIntegrationResponseOutputStreamFactory(
          LargeIntegrationResponseService largeIntegrationResponseService,
          IntegrationsConfInterface conf) {
    this.largeIntegrationResponseService = largeIntegrationResponseService;
    this.conf = conf;
  }

  public LargeIntegrationResponseOutputStream createLargeIntegrationResponseOutputStream(String integrationUuid, int largeResponseLimitInBytes) {
    // The large limit must be strictly greater than the fixed normal limit; the stream constructor
    // alone would also accept an equal value.
    if (largeResponseLimitInBytes <= 5242881) {
      throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, String.format("Large response limit must be larger than %d bytes", 5242881));
    }
    // The inner stream keeps at most the first 10241 bytes. Its threshold is compared as a long
    // against Integer.MAX_VALUE plus 16384, so an int-bounded total never reaches it, and the
    // outer stream's limits govern.
    DiagnosticsOutputStream dos = new DiagnosticsOutputStream(10241, Integer.MAX_VALUE, 16384);
    return new LargeIntegrationResponseOutputStream(dos, largeIntegrationResponseService, 5242881, largeResponseLimitInBytes, integrationUuid);
  }

  public LargeIntegrationResponseOutputStream createLargeIntegrationResponseOutputStream(String integrationUuid) {
    // Uses the configured limit, which must also exceed 5242881 or the call above throws.
    return createLargeIntegrationResponseOutputStream(integrationUuid, conf.getLargeIntegrationResponseLimitInBytes());
  }
}
