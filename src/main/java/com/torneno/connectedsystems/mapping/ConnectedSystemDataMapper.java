/*
 * Converts a stored connected system into its data form in two steps: from captures the source in
 * a Mapping, and ontoNew builds the result. The shared configuration parameters are converted from
 * a typed value into a portable value. The id, uuid, integration type, logo id and name are passed
 * across as the connected system returns them.
 */
package com.torneno.connectedsystems.mapping;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

/**
 * Maps a stored ConnectedSystem onto the ConnectedSystemData that the template framework reads:
 * {@code from(connectedSystem).ontoNew()}. A null connected system maps to null.
 */
public class ConnectedSystemDataMapper {

  public Mapping from(ConnectedSystem connectedSystem) {
    return new Mapping(connectedSystem);
  }

  public static final class Mapping {
    private final ConnectedSystem connectedSystem;

    private Mapping(ConnectedSystem connectedSystem) {
      this.connectedSystem = connectedSystem;
    }

    @SuppressWarnings("unchecked")
    public ConnectedSystemData ontoNew() {
      if (connectedSystem == null) {
        return null;
      }
      // Only the parameters need converting; the other five constructor arguments come straight
      // from the getters.
      Value<Dictionary> sharedConfigParameters = API.typedValueToValue(connectedSystem.getSharedConfigParameters());
      return new ConnectedSystemData(sharedConfigParameters, connectedSystem.getId(), connectedSystem.getUuid(),
          connectedSystem.getIntegrationType(), connectedSystem.getLogoId(), connectedSystem.getName());
    }
  }
}
