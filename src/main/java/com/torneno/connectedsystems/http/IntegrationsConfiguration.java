/*
 * Reads integration response limits under the conf.integrations prefix through the inherited
 * getInt, falling back to built-in defaults. Out-of-range values are replaced and logged with a
 * warning. The large JSON limit is capped from above only. The binary-document limit is clamped to
 * a fixed range, and the in-flight count is returned as read. Each getter calls getInt again, and
 * this class caches nothing.
 */
package com.torneno.connectedsystems.http;

import com.torneno.common.config.AbstractConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationsConfiguration extends AbstractConfiguration implements IntegrationsConfInterface{

  private static final Logger LOG = LoggerFactory.getLogger(IntegrationsConfiguration.class);

  /**
   * 50 * 1024 * 1024 = 52,428,800 bytes, used both as the default and as the ceiling for the large
   * JSON limit.
   */
  public static final int DEFAULT_LARGE_RESPONSE_LIMIT_IN_BYTES = 50 * 1024 * 1024;
  public static final int DEFAULT_MAX_IN_FLIGHT_LARGE_INTEGRATION_RESPONSES = 1;
  public static final int DEFAULT_MAX_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES = 250000000;
  public static final int DEFAULT_MIN_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES = 75000000;

  private static final String INTEGRATIONS_CONF_PREFIX="conf.integrations";
  private static final String LARGE_INTEGRATION_RESPONSE_LIMIT_KEY = "response.body.json.largeIntegrationResponseLimitInBytes";
  private static final String MAX_IN_FLIGHT_LARGE_INTEGRATION_RESPONSES_KEY = "response.body.json.maxInFlightLargeIntegrationResponses";
  protected static final String MAX_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES_KEY = "response.body.binaryDoc.sizeLimitInBytes";

  public IntegrationsConfiguration() {
    super(INTEGRATIONS_CONF_PREFIX, true);
  }

  @Override
  public int getLargeIntegrationResponseLimitInBytes() {
    int limitInBytes = getInt(LARGE_INTEGRATION_RESPONSE_LIMIT_KEY, DEFAULT_LARGE_RESPONSE_LIMIT_IN_BYTES);

    if (limitInBytes > DEFAULT_LARGE_RESPONSE_LIMIT_IN_BYTES) {
      LOG.warn(
        "Found a largeIntegrationResponseLimitInBytes value of {} which is higher than the absolute maximum. Setting largeIntegrationResponseLimitInBytes to {}",
        limitInBytes, DEFAULT_LARGE_RESPONSE_LIMIT_IN_BYTES);
    }

    // Example: a configured 60,000,000 logs the warning and returns 52,428,800, while 10,000 is
    // returned unchanged. No lower bound is applied, so zero or negative values pass through.
    return Math.min(DEFAULT_LARGE_RESPONSE_LIMIT_IN_BYTES, limitInBytes);
  }

  @Override
  public int getMaxInFlightLargeIntegrationResponses() {
    return getInt(MAX_IN_FLIGHT_LARGE_INTEGRATION_RESPONSES_KEY, DEFAULT_MAX_IN_FLIGHT_LARGE_INTEGRATION_RESPONSES);
  }

  @Override
  public int getBinaryDocumentResponseLimitInBytes() {
    int limitInBytes = getInt(MAX_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES_KEY, DEFAULT_MAX_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES);

    // The accepted range is 75,000,000 to 250,000,000 inclusive. Example: 300,000,000 returns
    // 250,000,000, 10,000,000 returns 75,000,000, each after a warning, and 100,000,000 is
    // returned unchanged.
    if (limitInBytes > DEFAULT_MAX_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES) {
      LOG.warn(
          "Found a binaryDoc.sizeLimitInBytes value of {} which is higher than the absolute maximum. Setting binaryDoc.sizeLimitInBytes to {}",
          limitInBytes, DEFAULT_MAX_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES);

      return DEFAULT_MAX_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES;
    }

    if (limitInBytes < DEFAULT_MIN_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES) {
      LOG.warn(
          "Found a binaryDoc.sizeLimitInBytes value of {} which is lower than the absolute minimum. Setting binaryDoc.sizeLimitInBytes to {}",
          limitInBytes, DEFAULT_MIN_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES);

      return DEFAULT_MIN_CONFIGURABLE_BINARY_DOC_RESPONSE_SIZE_LIMIT_IN_BYTES;
    }

    return limitInBytes;
  }
}
