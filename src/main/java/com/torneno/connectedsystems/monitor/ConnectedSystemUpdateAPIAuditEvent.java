/*
 * Holds one audit record for a connected system update: the system, the acting user, the client IP
 * and the outcome.
 */
package com.torneno.connectedsystems.monitor;

import java.util.Arrays;
import java.util.List;

public record ConnectedSystemUpdateAPIAuditEvent (String csUuid,
                                                  String csName,
                                                  String actor,
                                                  String actorUuid,
                                                  String eventType,
                                                  String actorIp,
                                                  String eventStatus) {

  /**
   * Returns the fields in declaration order as a fixed-size list; null fields stay null entries.
   */
  public List<String> getValuesAsList() {
    return Arrays.asList(csUuid, csName, actor, actorUuid, eventType, actorIp, eventStatus);
  }
}
