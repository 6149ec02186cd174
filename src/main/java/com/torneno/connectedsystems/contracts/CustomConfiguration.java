/*
 * Declares access to a configured server-and-port string.
 */
package com.torneno.connectedsystems.contracts;

public interface CustomConfiguration {

  String getServerAndPort();

}
