// Stand-in for the platform: where the change being made on this thread comes from (for the
// audit log).
package com.torneno.security.changelog;

import java.util.Optional;

public final class AuditLogLocationService {
  public enum Location { DESIGNER, IMPORT, CONFIGURATION_LOADER }

  private AuditLogLocationService() {
  }

  /** Nothing on this host sets one. */
  public static Optional<Location> getCurrentLocation() {
    return Optional.empty();
  }
}
