/*
 * Evicts a connected system from the cache whenever an event arrives, keyed by the event's
 * connected system uuid; the cache's remove then drops both the uuid and id entries for that
 * record.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.contracts.ConnectedSystemCache;
import com.torneno.connectedsystems.events.ConnectedSystemEvent;

public class ConnectedSystemCacheListener implements ConnectedSystemEventListener {

  private final ConnectedSystemCache connectedSystemCache;

  public ConnectedSystemCacheListener(ConnectedSystemCache connectedSystemCache) {
    this.connectedSystemCache = connectedSystemCache;
  }

  @Override
  public void handle(ConnectedSystemEvent event) {
    connectedSystemCache.remove(event.getConnectedSystem().getUuid());
  }
}
