/*
 * Runtime exception for a request or response body that could not be handled, recording which
 * direction failed. The wrapping constructor picks the error code from the direction and passes
 * the cause's localized message as the argument. The error-code constructor fixes the direction to
 * REQUEST. Equality and hashing add the direction to the parent's.
 */
package com.torneno.connectedsystems.http.exception;

import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Objects;

public class HttpBodyException extends TalsatraRuntimeException {

  private final HttpCommunicationDirection httpCommunicationDirection;

  public HttpBodyException(HttpCommunicationDirection httpCommunicationDirection, Throwable e) {
    // getErrorCode runs before the field is set, so a direction other than REQUEST or RESPONSE
    // throws and no exception is built; a null cause throws on getLocalizedMessage.
    super(e, getErrorCode(httpCommunicationDirection), e.getLocalizedMessage()  );
    this.httpCommunicationDirection = httpCommunicationDirection;
  }

  public HttpBodyException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    // Subclasses that pass their own error code come through here, so this field reads REQUEST for
    // them; they keep their own direction field.
    this.httpCommunicationDirection = HttpCommunicationDirection.REQUEST;

  }

 private static ErrorCode getErrorCode(HttpCommunicationDirection httpCommunicationDirection) {
    switch (httpCommunicationDirection) {
      case REQUEST:
        return ErrorCode.OUTBOUND_INTEGRATION_UNABLE_TO_PROCESS_REQUEST_BODY;
      case RESPONSE:
        return ErrorCode.OUTBOUND_INTEGRATION_UNABLE_TO_PROCESS_RESPONSE_BODY;
      default:
        throw new RuntimeException(
            "There was a problem trying to prepare the error message.");
    }
 }


  @Override
  public boolean equals(Object obj) {
    if (obj instanceof HttpBodyException) {
      HttpBodyException httpBodyException = (HttpBodyException) obj;
      return this.httpCommunicationDirection == httpBodyException.httpCommunicationDirection
          && super.equals(httpBodyException);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), httpCommunicationDirection);
  }
}
