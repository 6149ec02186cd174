/*
 * Declares reading an integer setting by name, with a fallback default.
 */
package com.torneno.connectedsystems.contracts;

public interface IntegrationConfiguration {

  int getInt(String varName, int defaultValue);

}
