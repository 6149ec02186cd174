package com.torneno.connectedsystems.events;

import com.torneno.connectedsystems.ConnectedSystem;

/**
 * A change to a connected system: created, a new version saved, or deleted.
 */
public class ConnectedSystemEvent {

  public enum Kind {
    CREATED,
    UPDATED,
    DELETED
  }

  private final ConnectedSystem connectedSystem;
  private final Kind kind;

  public ConnectedSystemEvent(ConnectedSystem connectedSystem, Kind kind) {
    this.connectedSystem = connectedSystem;
    this.kind = kind;
  }

  public ConnectedSystem getConnectedSystem() {
    return connectedSystem;
  }

  public Kind getKind() {
    return kind;
  }
}
