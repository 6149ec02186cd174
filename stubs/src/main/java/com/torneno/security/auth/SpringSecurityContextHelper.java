// Stand-in for the platform: the current user of this thread. Inside runAsAdmin it is the
// administrator; else the user signed in on this request (Spring Security's context, kept in the HTTP
// session); else the user the host's settings name (current.user.name, current.user.uuid,
// current.user.accessLevel).
package com.torneno.security.auth;

import com.torneno.suite.host.HostSettings;
import com.torneno.suiteapi.security.auth.TalsatraUserDetails;

import java.util.function.Supplier;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SpringSecurityContextHelper {
  private static final ThreadLocal<TalsatraUserDetails> RUN_AS = new ThreadLocal<>();

  private SpringSecurityContextHelper() {
  }

  public static TalsatraUserDetails getCurrentSecurityContext() {
    TalsatraUserDetails runAs = RUN_AS.get();
    if (runAs != null) {
      return runAs;
    }
    Authentication signedIn = SecurityContextHolder.getContext().getAuthentication();
    if (signedIn != null && signedIn.getPrincipal() instanceof TalsatraUserDetails) {
      return (TalsatraUserDetails) signedIn.getPrincipal();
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
