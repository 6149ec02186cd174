package com.torneno.connectedsystems.events;

import com.torneno.connectedsystems.ConnectedSystem;

/**
 * A change to a connected system: created, a new version saved, or deleted.
 */
public class ConnectedSystemEvent {

  private final ConnectedSystem connectedSystem;

  public ConnectedSystemEvent(ConnectedSystem connectedSystem) {
    this.connectedSystem = connectedSystem;
  }

  public ConnectedSystem getConnectedSystem() {
    return connectedSystem;
  }
}
