/*
 * Guards and trims HTTP bodies. Size checks reject request or response bodies that reach the
 * threshold, counting each rejection under a metric for its direction before throwing. Truncation
 * shortens long bodies and appends a localized marker, which isTruncatedForDisplay later looks
 * for. Both methods look up the marker by the context's locale, so they must be given contexts
 * with the same locale to agree.
 */
package com.torneno.connectedsystems.http.validator;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.exception.HttpBodySizeThresholdExceededException;
import com.torneno.services.ServiceContext;
import com.torneno.util.BundleUtils;

import java.nio.charset.Charset;
import java.util.ResourceBundle;

public final class HttpBodyValidator {
	
  public static final String TEXT_BUNDLE = "text.java.com.torneno.integrationdesigner.validator.HttpBodyValidator";
  
  /**
   * 5 * 1024 * 1024 + 1 = 5242881. With the >= checks below, a body of exactly 5242880 bytes
   * passes and one of 5242881 bytes is rejected.
   */
  public static final int BODY_SIZE_EXCEEDED_THRESHOLD_BYTES = 5242881; // one byte over 5 MB
  public static final int MAXIMUM_BODY_SIZE = 5; // For displaying error

  private static final String MAXIMUM_BODY_SIZE_UNIT = "MB"; // For displaying error
  
  /**
   * Counted in UTF-16 chars, not bytes, unlike the size threshold.
   */
  public static final int BODY_SIZE_TRUNCATION_MAX_CHARACTERS = 10_240;

  private HttpBodyValidator() {
  }

  public static String displayBodySizeLimit() {
    return MAXIMUM_BODY_SIZE + " " + MAXIMUM_BODY_SIZE_UNIT;
  }

  public static void validateBodySizeLimit(String body, Charset charset, HttpCommunicationDirection httpCommunicationDirection) {
    // Size is measured in bytes of the given charset, so the same text can pass in one encoding
    // and fail in another.
    if (body.getBytes(charset).length >= BODY_SIZE_EXCEEDED_THRESHOLD_BYTES) {
      logProductUsageMetrics(httpCommunicationDirection);
      throw new HttpBodySizeThresholdExceededException(httpCommunicationDirection);
    }
  }

  /**
   * Applies the same threshold to a byte count the caller already has, with no charset encoding.
   */
  public static void validateBodySizeLimit(int bodySize, HttpCommunicationDirection httpCommunicationDirection) {
    if (bodySize >= BODY_SIZE_EXCEEDED_THRESHOLD_BYTES) {
      logProductUsageMetrics(httpCommunicationDirection);
      throw new HttpBodySizeThresholdExceededException(httpCommunicationDirection);
    }
  }

  public static String truncateBody(ServiceContext sc, String body) {
    if (body.length() > BODY_SIZE_TRUNCATION_MAX_CHARACTERS) {
      // Keeps the first 10240 chars and appends the marker, so the result is longer than the
      // limit. The body must not be null.
      return body.substring(0, BODY_SIZE_TRUNCATION_MAX_CHARACTERS) + getBodyTruncatedMessage(sc);
    }

    return body;
  }

  public static boolean isTruncatedForDisplay(ServiceContext sc, String bodyString) {
    String bodyTruncatedMessage = HttpBodyValidator.getBodyTruncatedMessage(sc);
    // Both conditions are needed: a body at or under the limit that happens to end with the marker
    // text is not reported as truncated.
    boolean isTruncated = bodyString.length() > BODY_SIZE_TRUNCATION_MAX_CHARACTERS && bodyString.endsWith(bodyTruncatedMessage);
    return isTruncated;
  }

  private static String getBodyTruncatedMessage(ServiceContext sc) {
    ResourceBundle rb = BundleUtils.getBundle(HttpBodyValidator.TEXT_BUNDLE, sc.getLocale());
    String bodyTruncatedMessage = BundleUtils.getText(rb, "bodyTruncatedMessage");
    return bodyTruncatedMessage;
  }

  private static void logProductUsageMetrics(HttpCommunicationDirection httpCommunicationDirection) {
    // Any other direction records no metric, but the exception is still thrown by the caller.
    switch (httpCommunicationDirection) {
      case REQUEST:
        ProductMetricsAggregatedDataCollector.recordData("integration.error.requestBodySizeLimitExceeded");
        break;
      case RESPONSE:
        ProductMetricsAggregatedDataCollector.recordData("integration.error.responseBodySizeLimitExceeded");
        break;
      default:
        break;
    }
  }
}
