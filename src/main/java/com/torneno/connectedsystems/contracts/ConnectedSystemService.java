/*
 * Declares lookups of connected system data by UUID or by numeric id, each returning an Optional,
 * plus an access check by id. A default method unwraps the UUID lookup for callers that treat
 * absence as an error.
 */
package com.torneno.connectedsystems.contracts;

import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

public interface ConnectedSystemService {

  Optional<ConnectedSystemData> getConnectedSystemByUuid(String connectedSystemUuid);
  Optional<ConnectedSystemData> getConnectedSystemById(Long connectedSystemId);

  boolean getHasAccessToConnectedSystem(Long connectedSystemId);

  /**
   * Unwraps the lookup by UUID. An absent result throws TalsatraRuntimeException with
   * CONNECTED_SYSTEM_NOT_FOUND and passes the UUID as its argument.
   */
  default ConnectedSystemData getConnectedSystemData(String connectedSystemUuid) {
    // Delegates to the abstract UUID lookup, so an implementation only needs that method for this
    // default to work.
    Optional<ConnectedSystemData> optionalConnectedSystemData = getConnectedSystemByUuid(connectedSystemUuid);
    if (optionalConnectedSystemData.isPresent()) {
      return optionalConnectedSystemData.get();
    }

    throw new TalsatraRuntimeException(ErrorCode.CONNECTED_SYSTEM_NOT_FOUND, new Object[] {connectedSystemUuid});
  }
}
