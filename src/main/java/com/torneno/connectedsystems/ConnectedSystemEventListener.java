package com.torneno.connectedsystems;

import com.torneno.connectedsystems.events.ConnectedSystemEvent;

/**
 * Told by the ConnectedSystemService each time a connected system is created, versioned or
 * deleted.
 */
public interface ConnectedSystemEventListener {

  void handle(ConnectedSystemEvent event);
}
