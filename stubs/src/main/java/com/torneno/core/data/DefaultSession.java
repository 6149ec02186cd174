// Stand-in for the platform: the session used where no user session is at hand (US, UTC).
package com.torneno.core.data;

import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;

import java.util.Locale;
import java.util.TimeZone;

public final class DefaultSession {
  private static final Session DEFAULT = new SessionImpl(Locale.US, TimeZone.getTimeZone("UTC"));

  private DefaultSession() {
  }

  public static Session getDefaultSession() {
    return DEFAULT;
  }
}
