/*
 * Carries a validation failure from the Connected System Update API as a TalsatraException, along
 * with the connected system and API response message involved. Its error code and arguments come
 * either from a wrapped source exception or from the response message.
 */
package com.torneno.connectedsystems.exceptions;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.utils.APIResponseMessage;
import com.torneno.connectedsystems.utils.ErrorCodeMappings;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Throw if a validation failed in the Connected System Update WebAPI request.
 */
public class ConnectedSystemUpdateRequestValidationException extends TalsatraException {
  private final ConnectedSystem connectedSystem;
  private final APIResponseMessage apiResponse;

  /**
   * Wraps another TalsatraException, mapping its error code to the update API's code; static
   * helpers do this because the super call must come first.
   */
  public ConnectedSystemUpdateRequestValidationException(ConnectedSystem connectedSystem, APIResponseMessage apiResponse, TalsatraException sourceException) {
    super(getErrorCode(sourceException), getArgs(sourceException));
    this.connectedSystem = connectedSystem;
    this.apiResponse = apiResponse;
  }

  public ConnectedSystemUpdateRequestValidationException(ConnectedSystem connectedSystem, APIResponseMessage apiResponse, Object... args) {
    // The apiResponse must be non-null, since its error code is read before any field is set.
    super(apiResponse.getErrorCode(), args);
    this.connectedSystem = connectedSystem;
    this.apiResponse = apiResponse;
  }

  // Gets the error code compatible with the connected system update API from the provided sourceException
  private static ErrorCode getErrorCode(TalsatraException sourceException) {
    return ErrorCodeMappings.getUpdateErrorCode(sourceException.getErrorCode());
  }

  @NotNull
  private static Object[] getArgs(TalsatraException sourceException) {
    // Fixing Locale.US renders the arguments the same on any server.
    return sourceException.getErrorCodeArgumentsAsStringArray(Locale.US);
  }

  public APIResponseMessage getApiResponse() {
    return apiResponse;
  }

  public ConnectedSystem getConnectedSystem() {
    return connectedSystem;
  }
}
