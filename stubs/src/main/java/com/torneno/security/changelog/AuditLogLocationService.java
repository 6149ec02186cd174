// Stand-in for the platform: where the change being made on this thread comes from (for the
// audit log).
package com.torneno.security.changelog;

import java.util.Optional;

public final class AuditLogLocationService {
  public enum Location { DESIGNER, IMPORT, CONFIGURATION_LOADER }

  private static final ThreadLocal<Location> CURRENT = new ThreadLocal<>();

  private AuditLogLocationService() {
  }

  public static Optional<Location> getCurrentLocation() {
    return Optional.ofNullable(CURRENT.get());
  }

  public static void setCurrentLocation(Location location) {
    CURRENT.set(location);
  }
}
