/*
 * Exposes three integer limits on integration response size and concurrency, implemented by
 * IntegrationsConfiguration.
 */
package com.torneno.connectedsystems.http;

public interface IntegrationsConfInterface {
  int getLargeIntegrationResponseLimitInBytes();

  int getMaxInFlightLargeIntegrationResponses();

  int getBinaryDocumentResponseLimitInBytes();
}
