/*
 * Body exception for a request or response body over the size limit. It maps the direction to a
 * size-threshold error code and passes the limit's display text as the argument. The one-argument
 * constructor takes that text from HttpBodyValidator, while the other accepts it ready-made. The
 * direction is kept in this class's own field and drives the message bundle key, equality and
 * hashing.
 */
package com.torneno.connectedsystems.http.exception;

import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.validator.HttpBodyValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Objects;

public class HttpBodySizeThresholdExceededException extends HttpBodyException {

  /**
   * Hides the parent's private field, which the error-code constructor sets to REQUEST; this copy
   * holds the direction actually given.
   */
  private final HttpCommunicationDirection httpCommunicationDirection;

  public HttpBodySizeThresholdExceededException(HttpCommunicationDirection httpCommunicationDirection) {
    super(getErrorCode(httpCommunicationDirection), HttpBodyValidator.displayBodySizeLimit());
    this.httpCommunicationDirection = httpCommunicationDirection;
  }

  public HttpBodySizeThresholdExceededException(HttpCommunicationDirection httpCommunicationDirection, String bodySizeLimitDisplayForm) {
    super(getErrorCode(httpCommunicationDirection), bodySizeLimitDisplayForm);
    this.httpCommunicationDirection = httpCommunicationDirection;
  }

  private static ErrorCode getErrorCode(HttpCommunicationDirection httpCommunicationDirection) {
    switch (httpCommunicationDirection) {
      case REQUEST:
        return ErrorCode.OUTBOUND_INTEGRATION_REQUEST_BODY_SIZE_THRESHOLD_EXCEEDED;
      case RESPONSE:
        return ErrorCode.OUTBOUND_INTEGRATION_RESPONSE_BODY_SIZE_THRESHOLD_EXCEEDED;
      default:
        throw new RuntimeException(
            "There was a problem trying to prepare the error message.");
    }
  }

  public String getBundleKey() {
    switch(this.httpCommunicationDirection) {
      case REQUEST:
        return "requestBodyTooLarge";
      case RESPONSE:
        return "responseBodyTooLarge";
      // Constructed instances never get here, because getErrorCode has already thrown in the
      // constructor for any direction besides REQUEST and RESPONSE.
      default: throw new IllegalArgumentException("HttpCommunicationDirection must be either REQUEST or RESPONSE");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // super.equals also compares the parent's direction field, which is REQUEST for every instance
    // built through this class's constructors.
    if (!super.equals(o)) return false;
    HttpBodySizeThresholdExceededException that = (HttpBodySizeThresholdExceededException) o;
    return httpCommunicationDirection == that.httpCommunicationDirection;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), httpCommunicationDirection);
  }
}
