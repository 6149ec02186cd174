/*
 * Kinds of content a document storage failure is tagged with.
 */
package com.torneno.connectedsystems.http.exception;

public enum IntegrationType {
  BINARY,
  BASE64
}
