package com.torneno.connectedsystems.exceptions;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.utils.APIResponseMessage;

/**
 * Throw if an exception was encountered that was NOT specifically thrown by validation in the Connected System Update WebAPI
 */
public class ConnectedSystemUpdateAPIException extends Exception {
  private final APIResponseMessage apiResponseMessage;
  private final ConnectedSystem connectedSystem;

  public ConnectedSystemUpdateAPIException(APIResponseMessage apiResponseMessage) {
    this.apiResponseMessage = apiResponseMessage;
    // Only the response message is known here, so getConnectedSystem() returns null for exceptions
    // built this way.
    connectedSystem = null;
  }

  public ConnectedSystemUpdateAPIException(APIResponseMessage apiResponseMessage, ConnectedSystem connectedSystem) {
    this.apiResponseMessage = apiResponseMessage;
    this.connectedSystem = connectedSystem;
  }

  public APIResponseMessage getApiResponse() {
    return apiResponseMessage;
  }

  /**
   * May be null; callers must check before reading it.
   */
  public ConnectedSystem getConnectedSystem() {
    return connectedSystem;
  }
}
