// Stand-in for the platform: the current user of this thread. Outside runAsAdmin it is the user the
// host's settings name (current.user.name, current.user.uuid, current.user.accessLevel); inside it is the administrator.
package com.torneno.security.auth;

import com.torneno.suite.host.HostSettings;

import java.util.function.Supplier;

public final class SpringSecurityContextHelper {
  private static final ThreadLocal<TalsatraUserDetails> RUN_AS = new ThreadLocal<>();

  private SpringSecurityContextHelper() {
  }

  public static TalsatraUserDetails getCurrentSecurityContext() {
    TalsatraUserDetails runAs = RUN_AS.get();
    if (runAs != null) {
      return runAs;
    }
    return new TalsatraUserDetails(HostSettings.get("current.user.name", "admin"),
        HostSettings.get("current.user.uuid", "00000000-0000-0000-0000-000000000001"),
        Integer.parseInt(HostSettings.get("current.user.accessLevel", "3")));
  }

  public static <T> T runAsAdmin(Supplier<T> action) {
    TalsatraUserDetails previous = RUN_AS.get();
    RUN_AS.set(new TalsatraUserDetails(HostSettings.get("admin.name", "Administrator"),
        HostSettings.get("admin.uuid", "00000000-0000-0000-0000-000000000000"), 3));
    try {
      return action.get();
    } finally {
      if (previous == null) {
        RUN_AS.remove();
      } else {
        RUN_AS.set(previous);
      }
    }
  }
}
