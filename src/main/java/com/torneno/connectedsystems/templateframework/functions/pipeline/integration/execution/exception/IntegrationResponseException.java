package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

/**
 * An exception that wraps an IntegrationResponse.Builder and may be thrown to short-circuit execution to desired result.
 */
public final class IntegrationResponseException extends RuntimeException {
  /**
   * The mapper hands this builder back as is, so whoever throws decides the whole response.
   */
  private IntegrationResponse.Builder responseBuilder;

  /**
   * Instances are made only through createException.
   */
  private IntegrationResponseException(IntegrationResponse.Builder responseBuilder) {
    this.responseBuilder = responseBuilder;
  }

  public static IntegrationResponseException createException(IntegrationResponse.Builder responseBuilder) {
    return new IntegrationResponseException(responseBuilder);
  }

  public IntegrationResponse.Builder getIntegrationResponseBuilder() {
    return responseBuilder;
  }
}
