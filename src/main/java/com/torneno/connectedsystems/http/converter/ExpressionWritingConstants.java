/*
 * Holds the argument key under which expression builders append metadata.
 */
package com.torneno.connectedsystems.http.converter;

public final class ExpressionWritingConstants {
  private ExpressionWritingConstants() {
  }

  public static final String METADATA = "metadata";
}
