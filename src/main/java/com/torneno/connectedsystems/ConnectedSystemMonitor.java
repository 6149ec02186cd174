package com.torneno.connectedsystems;

/**
 * Marks that the connected-systems module is loaded; the platform's monitoring looks the bean up
 * by type.
 */
public class ConnectedSystemMonitor {
}
