/*
 * Maps each update outcome to the short status text used in audit entries and metric labels.
 */
package com.torneno.connectedsystems.monitor;

public enum ConnectedSystemUpdateAPIAuditEventStatus {
  UPDATED_SUCCESS("SUCCESS"),
  UPDATED_FAILURE("FAILURE");

  private final String name;

  ConnectedSystemUpdateAPIAuditEventStatus(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
